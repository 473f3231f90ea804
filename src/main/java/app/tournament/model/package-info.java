/**
 * Places this package's XML elements, local ones included, in a single namespace.
 */
@XmlSchema(namespace = "http://www.rrweb.org/chess/tournament", elementFormDefault = XmlNsForm.QUALIFIED)
package app.tournament.model;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
