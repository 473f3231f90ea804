/*
 * Fixed set of title values bound to XML; getCode returns each constant's own name unchanged.
 */
package app.tournament.model;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum Title {
    GM,
    IM,
    WGM,
    FM,
    WIM,
    CM,
    WFM,
    WCM;

    public String getCode() {
        return this.name();
    }
}
