"""Stand-in for the gensim similarity server: a Pyro4 object registered as "gensim.server".

Each language and category has its own index: a gensim dictionary, a TF-IDF model and a similarity
index over its documents. Buffered documents become searchable after index(), are kept by
commit() and dropped by rollback().
"""
import re
import sys

import Pyro4
import Pyro4.util
from gensim import corpora, models, similarities

JAVA_DOCUMENT = "pl.edu.sybeto.yadda.service2.similarity.SimilarityDocument"
# a Java SimilarityDocument arrives as a dict naming its class; keep it as that dict
Pyro4.util.SerializerBase.register_dict_to_class(JAVA_DOCUMENT, lambda name, d: d)


def tokens(text):
    return re.findall(r"\w+", (text or "").lower())


class Index(object):
    def __init__(self):
        self.committed = {}  # id -> text
        self.current = {}  # id -> text, as searched: committed plus indexed changes
        self.buffer = {}
        self.model = None  # (dictionary, tfidf)
        self.similarity = None
        self.ids = []

    def train(self):
        texts = [tokens(t) for t in list(self.current.values()) + list(self.buffer.values())]
        dictionary = corpora.Dictionary(texts)
        self.model = (dictionary, models.TfidfModel([dictionary.doc2bow(t) for t in texts], dictionary=dictionary))

    def rebuild(self):
        if self.model is None:
            self.train()
        dictionary, tfidf = self.model
        self.ids = list(self.current)
        corpus = [tfidf[dictionary.doc2bow(tokens(self.current[i]))] for i in self.ids]
        self.similarity = similarities.SparseMatrixSimilarity(corpus, num_features=len(dictionary)) if corpus else None

    def find(self, text, exclude, min_score, max_results, return_values):
        if self.similarity is None:
            return []
        dictionary, tfidf = self.model
        scores = self.similarity[tfidf[dictionary.doc2bow(tokens(text))]]
        found = [(self.ids[n], float(s)) for n, s in enumerate(scores) if self.ids[n] != exclude and s >= min_score]
        found.sort(key=lambda hit: -hit[1])
        return [(i, s, [self.current[i]] if return_values else None) for i, s in found[:max_results]]


@Pyro4.expose
class GensimServer(object):
    def __init__(self):
        self.indexes = {}

    def _index(self, language, category):
        return self.indexes.setdefault((language, category), Index())

    def ping(self):
        return True

    def open_session(self, language, category):
        self._index(language, category).buffer = {}

    def buffer(self, docs, language, category):
        for doc in docs:
            self._index(language, category).buffer[doc["id"]] = doc["text"]

    def index(self, language, category):
        index = self._index(language, category)
        index.current.update(index.buffer)
        index.buffer = {}
        index.rebuild()

    def train(self, language, category):
        index = self._index(language, category)
        index.train()
        index.rebuild()  # the matrix takes the new dictionary too

    def delete_documents(self, ids):
        for index in self.indexes.values():
            if any(i in index.current for i in ids):
                for i in ids:
                    index.current.pop(i, None)
                index.rebuild()

    def commit(self, language, category):
        index = self._index(language, category)
        index.committed = dict(index.current)

    def rollback(self, language, category):
        index = self._index(language, category)
        index.current = dict(index.committed)
        index.buffer = {}
        index.rebuild()

    def find_similar(self, query, min_score, max_results, return_values):
        if isinstance(query, dict):
            index = self.indexes.get((query["language"], query["category"]))
            return index.find(query["text"], query["id"], min_score, max_results, return_values) if index else []
        for index in self.indexes.values():
            if query in index.current:
                return index.find(index.current[query], query, min_score, max_results, return_values)
        return []

    def drop_index(self, language, category, keep_model):
        index = self.indexes.pop((language, category), None)
        if keep_model and index is not None:
            self._index(language, category).model = index.model

    def drop_everything(self, keep_models):
        models_kept = {key: index.model for key, index in self.indexes.items()}
        self.indexes = {}
        if keep_models:
            for key, model in models_kept.items():
                self._index(*key).model = model


def main(host="127.0.0.1"):
    daemon = Pyro4.Daemon(host=host)
    uri = daemon.register(GensimServer(), "gensim.server")
    Pyro4.locateNS(host).register("gensim.server", uri)
    print("gensim.server at", uri, flush=True)
    daemon.requestLoop()


if __name__ == "__main__":
    main(*sys.argv[1:])
