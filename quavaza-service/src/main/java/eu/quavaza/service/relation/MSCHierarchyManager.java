/*
 * Loads the MSC classification from an XML resource on the classpath into the relation index as
 * two hierarchies, "MSC" (levels 1 to 3 under a ROOT node) and "MSCArticle" (every code as a
 * category under ROOT). isPrepared guesses whether this load already happened by counting
 * documents in the index, and prepare parses the file and writes the whole collection in one batch
 * only when that check fails. Afterwards clients may add or delete only MSCArticle "doc"
 * locations; the classification nodes themselves are written straight to the index by prepare,
 * bypassing canAdd. destroy removes the levels of both hierarchies.
 */
package eu.quavaza.service.relation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.filter.ContentFilter;
import org.jdom.filter.ElementFilter;
import org.jdom.filter.Filter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.edu.sybeto.synat.api.services.common.Sortable;
import pl.edu.sybeto.synat.api.services.index.relations.RelationIndexService;
import pl.edu.sybeto.synat.api.services.index.relations.model.HierarchyLocation;
import pl.edu.sybeto.synat.api.services.index.relations.model.PublicationDocument;
import pl.edu.sybeto.synat.api.services.index.relations.model.RelationIndexDocument;
import pl.edu.sybeto.synat.api.services.index.relations.query.FetchChildrenQuery;
import pl.edu.sybeto.synat.api.services.index.relations.query.FetchCustomObjectsQuery;
import pl.edu.sybeto.synat.api.services.index.relations.query.RelationDataType;
import pl.edu.sybeto.synat.api.services.index.relations.query.criteria.RelationalCriterionBuilder;
import pl.edu.sybeto.synat.api.services.index.relations.query.order.RelationOrder;

/**
 * Reads the MSC classification XML file and adds MSC documents into relation index service. Also cleans up MSC in index.
 * MSC documents are organized on 3 levels. Level 1 - highest level. 
 * Nodes are MajorSub (level 1), SecndLvl (level 2) and ThirdLvl (level 3) elements
 * with 'id' and 'parent-id' attributes and a SubText child element.
 * 
 * subText keeps the elements and text of SubText,
 * subTextNoTag keeps its text and only the MathML (mml:*) elements.
 */
public class MSCHierarchyManager implements HierarchyManager {

	private static final Logger log = LoggerFactory.getLogger(MSCHierarchyManager.class);
	public static final String[] hierarchyIds = {"MSC", "MSCArticle"}; 

	/**
	 * Classpath path read by prepare; setClassificationFile must be called before prepare for
	 * another file to be used.
	 */
	private String classificationFile = "eu/quavaza/service/relation/MSC2010mml.xml";
	private final String MML_URI = "http://www.w3.org/1998/Math/MathML";
	private final String MML_PREFIX = "mml";

	private RelationIndexService indexService = null;

	private XMLOutputter xmlOut = new XMLOutputter(Format.getRawFormat());
	/**
	 * Keeps child elements and text of SubText but drops comments and other node types.
	 */
	private Filter simpleFilter = new ContentFilter(ContentFilter.ELEMENT | ContentFilter.TEXT);
	/**
	 * Keeps only text plus elements in the MathML namespace, so non-MathML markup around the text
	 * is stripped from subTextNoTag.
	 */
	private Filter noExtraTagsFilter = new ContentFilter(ContentFilter.TEXT).or(new ElementFilter(Namespace.getNamespace(
			MML_PREFIX, MML_URI)));

	public MSCHierarchyManager(RelationIndexService ris) {
		indexService = ris;
	}

	@Override
	public boolean isPrepared() {
		try {
			// Any MSC children under code "97-XX" show that level-1 nodes and their subtree were
			// loaded.
			int mscCount = QuavazaRelationUtils.performSearchCount(indexService, new FetchChildrenQuery("97-XX", "MSC"));
			int mscArtCount = QuavazaRelationUtils.performSearchCount(indexService, 
							new FetchCustomObjectsQuery(
									new RelationalCriterionBuilder().whereDocumentOnLevel("MSCArticle", "category").getValue(), 
									RelationDataType.NONE));
			// Both counts must be satisfied; a partly loaded or empty index, or a query that
			// throws, reports not prepared, so prepare will reload.
			return mscCount > 0 && mscArtCount > 6000;			
		} catch(Exception e) {
			log.debug("Index not initialized");
			return false;
		}
	}

	@Override
	public void prepare() throws Exception {
		// Skipping when already loaded keeps repeated service starts from writing the
		// classification again.
		if (!isPrepared()) {
			log.info("Prepare MSC & MSCArticle, it takes few seconds ...");			
			InputStream mscStream = getClass().getClassLoader().getResourceAsStream(classificationFile);
			SAXBuilder builder = new SAXBuilder();
			try {
				Document doc = builder.build(mscStream);
				Element xmlRoot = doc.getRootElement();
				// Initial capacity only; the list grows if the file holds more nodes.
				Collection<RelationIndexDocument> collection = new ArrayList<RelationIndexDocument>(6300);
				// This single ROOT document is the root of both hierarchies and the parent id that
				// level-1 and category nodes point to.
				PublicationDocument rpd = new PublicationDocument("ROOT");
				rpd.addHierarchyLocation(new HierarchyLocation("MSCArticle", "root"));
				rpd.addHierarchyLocation(new HierarchyLocation("MSC", "root"));
				collection.add(rpd);
				processXml(xmlRoot, collection);
				log.info("... begin transaction size: " + collection.size());
				// All nodes and ROOT go in one batch; if addDocuments throws, the batch is left
				// without commit or rollback here.
				indexService.beginBatch();
				indexService.addDocuments(collection);
				indexService.commitBatch();
				log.info("... done transaction");				
			} catch (JDOMException e) {
				log.error("File is not well-formed.");
				log.error(e.getMessage());
				// Errors are logged and rethrown so the caller's prepare fails rather than leaving
				// a silent half state.
				throw e;
			} catch (IOException e) {
				log.error("Could not check File");
				log.error(" because " + e.getMessage());
				throw e;
			} finally {
				// Runs on success and failure; if the resource is missing the stream is null and
				// builder.build fails first.
				IOUtils.closeQuietly(mscStream);
			}
		}
	}

	@Override
	public void destroy() {
		// Levels are listed from deepest to top for MSC and child before parent for MSCArticle.
		String[] mscLevels = {"3", "2", "1"};
		QuavazaRelationUtils.deleteHierarchy(indexService, "MSC", mscLevels);
		String[] maLevels = {"doc", "category"};
		QuavazaRelationUtils.deleteHierarchy(indexService, "MSCArticle", maLevels);
	}
	
	@Override
	public boolean canAdd(PublicationDocument document, HierarchyLocation h) {
		// Only article documents placed on the MSCArticle "doc" level pass; any location in MSC,
		// or on MSCArticle "category" or "root", is refused.
		return (h.getHierarchyId().equals("MSCArticle") && h.getLevelId().equals("doc"));
	}

	@Override
	public boolean canDelete(PublicationDocument document, HierarchyLocation h) {
		return (h.getHierarchyId().equals("MSCArticle") && h.getLevelId().equals("doc"));
	}


	/**
	 * Processes given top XML element
	 * 
	 * @param doc root 'doc' element
	 * @param c collection the created documents are added to
	 */
	private void processXml(Element doc, Collection<RelationIndexDocument> c) throws JDOMException {
		if (!doc.getName().equals("doc")) {
			throw new JDOMException("Should be 'doc' here was:'" + doc.getName() + "'");
		}
		// Only direct children of the root are read, so nodes must sit flat under 'doc'; children
		// with other names are skipped silently.
		for (Iterator iter = doc.getChildren().iterator(); iter.hasNext();) {
			Element child = (Element) iter.next();
			if (child.getName().equals("ThirdLvl")) {
				c.add(processNode(child, "3"));
			} else if (child.getName().equals("SecndLvl")) {
				c.add(processNode(child, "2"));
			} else if (child.getName().equals("MajorSub")) {
				c.add(processNode(child, "1"));
			}
		}
	}

	/**
	 * Processes given element, returns its representation as index document
	 * @param node Node to be processed
	 * @param level Hierarchy level of given node
	 * @return document for the node
	 */
	private RelationIndexDocument processNode(Element node, String level) throws JDOMException {
		// A missing attribute becomes an empty string, so one isEmpty check covers both absent and
		// blank values.
		String id = node.getAttributeValue("id", "");
		String parentId = node.getAttributeValue("parent-id", "");
		if (id.isEmpty()) {
			throw new JDOMException("Missing 'id' in");
		}
		// Level-1 nodes may lack parent-id because they are attached to ROOT below; deeper levels
		// must name a parent.
		if (level != "1" && parentId.isEmpty()) {
			throw new JDOMException("Missing 'parent-id'");
		}

		Element subText = node.getChild("SubText");
		if (subText == null) {
			throw new JDOMException("Missing 'SubText' tag");
		}

		// Raw format keeps the content as written, with no added indentation or line breaks.
		String content = xmlOut.outputString(subText.getContent(simpleFilter));
		String contentNoTags = xmlOut.outputString(subText.getContent(noExtraTagsFilter));
		PublicationDocument pd = new PublicationDocument(id);
		// The sort key drops the placeholders, e.g. id "97-XX" sorts as "97-" and "05Axx" as
		// "05A", so codes order by their significant part.
		pd.addAttribute("name", new Sortable(id, sortableId(id)));
		// Both attributes sort by the plain text of SubText, while their displayed values differ
		// in which markup they keep.
		pd.addAttribute("subText", new Sortable(content, subText.getText()));
		pd.addAttribute("subTextNoTag", new Sortable(contentNoTags, subText.getText()));
		if (level == "1") {
			pd.addHierarchyLocation(new HierarchyLocation("MSC", level, "ROOT"));
		} else {
			pd.addHierarchyLocation(new HierarchyLocation("MSC", level, parentId));
		}
		// Every node, whatever its MSC level, is also a flat category directly under ROOT in
		// MSCArticle.
		pd.addHierarchyLocation(new HierarchyLocation("MSCArticle", "category", "ROOT"));
		return pd;
	}

	/**
	 * Gives 'sortable' version of id string by removing the "xx"/"XX" placeholders.
	 * 
	 * @param id MSC code
	 * @return id without placeholders
	 */
	private String sortableId(String id) {
		// Case-exact: "xx" and "XX" are removed but a mixed "Xx" is kept.
		return id.replace("xx", "").replace("XX", "");
	}

	public void setClassificationFile(String classificationFile) {
		this.classificationFile = classificationFile;
	}

	@Override
	public void setRelationIndexService(RelationIndexService ris) {
		indexService = ris;
	}

	@Override
	public String[] getHierarchyIds() {
		return hierarchyIds;
	}

}
