package app.tournament.xml;

import app.tournament.model.TournamentData;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.logging.Log;

public final class TournamentXml {
	private static Log log = null;
	private static final URL schemaUrl = TournamentXml.class.getResource("/Tournament.xsd");

	/**
	 * Writes data as indented UTF-8 XML and closes the writer, which also closes ostream. With
	 * validate set, output is checked against /Tournament.xsd on the classpath. Any failure,
	 * including a schema violation, is rethrown unchecked.
	 */
	private static void writeTo(TournamentData data, boolean validate, OutputStream ostream) {
		try {
			OutputStreamWriter stream = new OutputStreamWriter(ostream,"UTF8");
			Marshaller marshaller = JAXBContext.newInstance(TournamentData.class).createMarshaller();
			if (validate) {
				SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
				marshaller.setSchema(sf.newSchema(schemaUrl));
			}
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			marshaller.marshal(data,stream);
			// Closing flushes the encoder; without it the byte buffer read by marshalToString
			// could be incomplete.
			stream.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	private static String marshalToString(TournamentData info, boolean validate) {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			writeTo(info, validate, stream);
			return stream.toString("UTF8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static String toXml(TournamentData info) {
		return marshalToString(info, false);
	}
	
	public static String toValidatedXml(TournamentData info) {
		return marshalToString(info, true);
	}
}
