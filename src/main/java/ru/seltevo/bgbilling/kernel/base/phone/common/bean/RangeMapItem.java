/*
 * Holds one range of code strings together with its validity dates and a comment, and can be
 * serialized by JAXB. matches decides whether a code lies in the range by comparing strings. It
 * first uses the cached length of the prefix shared by both bounds to reject codes quickly. The
 * setter for either bound recomputes that length.
 */
package ru.seltevo.bgbilling.kernel.base.phone.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.Date;

import ru.seltevo.common.model.IdTitle;

@XmlRootElement
@XmlSeeAlso( { AbstractGeographicCode.class } )
public class RangeMapItem
    extends IdTitle
{
    private int prefixLength;
    private String rangeFrom;
    private String rangeTo;

    private String comment;

    private Date dateFrom;
    private Date dateTo;

    // Counts the leading code points the two bounds share, so "7495000" and "7495999" give 4.
    // While either bound is null the previous value stays, which is 0 at first.
    private void build()
    {
        if( rangeFrom != null && rangeTo != null )
        {
            int i = 0;
            int size = Math.min( rangeFrom.length(), rangeTo.length() );
            while( i < size && rangeFrom.codePointAt( i ) == rangeTo.codePointAt( i ) )
            {
                i++;
            }
            prefixLength = i;
        }
    }

    @XmlAttribute(name = "c")
    public String getComment()
    {
        return comment;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public String getRangeFrom()
    {
        return rangeFrom;
    }

    public String getRangeTo()
    {
        return rangeTo;
    }

    // rangeFrom and code must be non-null. Codes compare lexicographically, not as numbers. For
    // the range "7495000"-"7495999", the code "74951234567" shares "7495", is not shorter than 7
    // characters, and is at least "7495000" and at most "7495999", so it matches. "749" fails the
    // prefix check.
    public boolean matches( final String code )
    {
        if( code.regionMatches( 0, rangeFrom, 0, prefixLength ) )
        {
            int length = rangeFrom.length();
            // A code shorter than the lower bound is rejected even when it would sort between the
            // bounds. For example, "74955" sorts after "7495000" but is too short.
            if( code.length() < length )
            {
                return false;
            }
            if( code.compareTo( rangeFrom ) >= 0 && code.compareTo( rangeTo ) <= 0 )
            {
                return true;
            }
            return false;
        }
        return false;
    }

    public RangeMapItem setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public RangeMapItem setDateFrom( Date dateFrom ) {
        this.dateFrom = dateFrom;
        return this;
    }

    public RangeMapItem setDateTo( Date dateTo ) {
        this.dateTo = dateTo;
        return this;
    }

    public RangeMapItem setRangeFrom( String rangeFrom )
    {
        this.rangeFrom = rangeFrom;
        build();
        return this;
    }

    public RangeMapItem setRangeTo( String rangeTo )
    {
        this.rangeTo = rangeTo;
        build();
        return this;
    }

    @Override
    public String toString() {
        return rangeFrom+" - "+rangeTo;
    }
}
