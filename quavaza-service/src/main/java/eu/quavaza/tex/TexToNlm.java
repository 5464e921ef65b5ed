package eu.quavaza.tex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Converts LaTeX to NLM (JATS) XML by running pandoc. A formula comes back inside an
 * inline-formula element, as MathML next to its TeX source.
 */
public class TexToNlm {

	private String pandocCommand = "pandoc";

	/**
	 * @param formula LaTeX, such as "$x^2$"
	 * @return an element wrapping the NLM that pandoc made of it
	 * @throws IOException when pandoc cannot run, fails, or gives no well-formed XML
	 */
	public Element convertFormula(String formula) throws IOException {
		Process process = new ProcessBuilder(pandocCommand, "-f", "latex", "-t", "jats").start();
		try (OutputStream in = process.getOutputStream()) {
			in.write(formula.getBytes(StandardCharsets.UTF_8));
		}
		String output = read(process.getInputStream());
		String errors = read(process.getErrorStream());
		try {
			if (process.waitFor() != 0) {
				throw new IOException("pandoc failed on " + formula + ": " + errors.trim());
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder()
					.parse(new InputSource(new StringReader("<nlm>" + output + "</nlm>"))).getDocumentElement();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("unable to read the NLM of " + formula, e);
		}
	}

	private static String read(InputStream stream) throws IOException {
		try (InputStream in = stream) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	public void setPandocCommand(String pandocCommand) {
		this.pandocCommand = pandocCommand;
	}
}
