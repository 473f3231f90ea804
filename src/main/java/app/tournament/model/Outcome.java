package app.tournament.model;

import javax.xml.bind.annotation.XmlEnum;

/**
 * <p>Java class for ResultType.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="ResultType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="WIN"/>
 *     &lt;enumeration value="DRAW"/>
 *     &lt;enumeration value="LOSS"/>
 *     &lt;enumeration value="QUICKWIN"/>
 *     &lt;enumeration value="QUICKDRAW"/>
 *     &lt;enumeration value="QUICKLOSS"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
@XmlEnum
public enum Outcome {

    /**
     * These have no XmlEnumValue, so XML values must equal the constant names exactly, for example
     * "QUICKWIN".
     */
    WIN, DRAW, LOSS,
    QUICKWIN, QUICKDRAW, QUICKLOSS

}
