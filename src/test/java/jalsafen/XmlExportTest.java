/*
 * Exports eleven.trf as XML with -x, validates the file against Tournament.xsd from the test
 * resources, then counts and searches elements in its text.
 */
package jalsafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The whole tournament as XML (-x). */
class XmlExportTest {

	@TempDir
	Path dir;

	@Test
	void writesTheTournamentAsValidXml() throws Exception {
		Run.copy(dir, "eleven.trf");
		// -x names the file after the input, eleven.xml.
		Run.jalsafen(dir, "eleven.trf", "-u", "-x");
		Path xml = dir.resolve("eleven.xml");
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
				.newSchema(getClass().getResource("/Tournament.xsd")).newValidator().validate(new StreamSource(xml.toFile()));
		String text = Run.read(xml);
		// Splitting on a tag gives one more piece than it has matches, so 11 players yield 12
		// pieces.
		assertEquals(11, text.split("<Player>").length - 1);
		assertTrue(text.contains("<SimpleName>Test0011 Player0011</SimpleName>") && text.contains("<Value>1900</Value>"), text);
		// 3 rounds of 5 boards, one of them a forfeit with the colours kept
		assertEquals(15, text.split("<Pairing>").length - 1);
		// The file must hold these exact elements, among them the bye records and the tie-break
		// name.
		assertTrue(text.contains("<DnpHadWhite>3</DnpHadWhite>") && text.contains("<PAB>11</PAB>")
				&& text.contains("<HPB>2</HPB>") && text.contains("<TieBreak>Buchholz CUT-1</TieBreak>"), text);
	}
}
