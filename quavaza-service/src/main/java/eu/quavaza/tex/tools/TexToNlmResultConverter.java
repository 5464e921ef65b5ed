package eu.quavaza.tex.tools;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the parts of a {@link eu.quavaza.tex.TexToNlm} result.
 */
public class TexToNlmResultConverter {

	public static final String MATHML_NAMESPACE = "http://www.w3.org/1998/Math/MathML";

	/**
	 * @return the first MathML math element of the result, as a string
	 * @throws IllegalArgumentException when the result holds no MathML
	 */
	public String selectMml(Element nlm) throws TransformerException {
		Node math = nlm.getElementsByTagNameNS(MATHML_NAMESPACE, "math").item(0);
		if (math == null) {
			throw new IllegalArgumentException("no MathML in the conversion result");
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter out = new StringWriter();
		transformer.transform(new DOMSource(math), new StreamResult(out));
		return out.toString();
	}
}
