/*
 * Describes an installed billing module and lazily reads extension declarations from module.xml
 * files found on the classpath. Each extension map is built on the first call to its getter. The
 * package name set earlier is turned into a resource path and the XML is parsed. Every
 * /module/extension element with a non-blank point attribute is then stored under that point.
 * Reading the server file also overwrites name and version, so the matching package setter must be
 * called before either getter.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.kernel.module.common.enums.ComponentType;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;

public class BGInstalledModule
    extends IdTitle
{
    private boolean enabled = true;

    private ComponentType type;

    private String name;

    private String version;

    private String packageClient;

    private String packageServer;

    private String build;

    /**
     * Null until getClientExtensionMap first runs; from then on it is cached, even when it is
     * empty because no file was found.
     */
    private Map<String, Element> clientExtensionMap;

    private Map<String, Element> serverExtensionMap;

    @XmlAttribute
    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled( boolean enabled )
    {
        this.enabled = enabled;
    }

    @XmlAttribute
    public ComponentType getType()
    {
        return type;
    }

    public BGInstalledModule setType( ComponentType type )
    {
        this.type = type;
        return this;
    }

    @XmlAttribute
    public String getName()
    {
        return name;
    }

    public BGInstalledModule setName( String name )
    {
        this.name = name;
        return this;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion( String version )
    {
        this.version = version;
    }

    @XmlAttribute
    public String getPackageClient()
    {
        return packageClient;
    }

    public void setPackageClient( String packageClient )
    {
        this.packageClient = packageClient;
    }

    @XmlAttribute
    public String getPackageServer()
    {
        return packageServer;
    }

    public BGInstalledModule setPackageServer( String packageServer )
    {
        this.packageServer = packageServer;
        return this;
    }

    public String getBuild()
    {
        return build;
    }

    public BGInstalledModule setBuild( String build )
    {
        this.build = build;
        return this;
    }

    /**
     * Called only after getServerExtensionMap has created the map, so the puts below land in the
     * cached field. The root's name and version attributes replace any values given through the
     * setters.
     */
    private void setDocument( Document document )
        throws Exception
    {
        Element rootElement = document.getDocumentElement();

        //root
        name = rootElement.getAttribute("name");
        version = rootElement.getAttribute("version");

        //extensions
        for( Element extension : XMLUtils.selectElements( document.getDocumentElement(), "/module/extension" ) )
        {
            String point = extension.getAttribute( "point" );
            if( Utils.notBlankString( point ) )
            {
                // A repeated point replaces the earlier element, so the last one in document order
                // wins.
                serverExtensionMap.put( point, extension );
            }
        }
    }

    public Map<String, Element> getServerExtensionMap()
    {
        if( serverExtensionMap != null )
            return serverExtensionMap;

        // The map is assigned before loading because setDocument writes into the field. As a
        // result, a missing or unparsable file leaves an empty map that later calls return without
        // reloading.
        serverExtensionMap = new HashMap<>();

        doLoadServerModuleXml();
        return serverExtensionMap;
    }

    public Map<String, Element> getClientExtensionMap()
        throws Exception
    {
        if(  clientExtensionMap != null )
        	return clientExtensionMap;

        // Cached before parsing, so if parsing throws, the next call returns this empty or partly
        // filled map instead of retrying.
        clientExtensionMap = new HashMap<>();

        InputStream moduleXml = getInputStream( packageClient );
        if( moduleXml != null )
        {
            Document document = XMLUtils.parseDocument( new InputSource( moduleXml ) );

            for( Element extension : XMLUtils.selectElements( document.getDocumentElement(), "/module/extension" ) )
            {
                String point = extension.getAttribute( "point" );
                if( point != null && point.trim().length() > 0 )
                {
                    clientExtensionMap.put( point, extension );
                }
            }
        }

        return clientExtensionMap;
    }

    private void doLoadServerModuleXml()
    {
        InputStream moduleXml = getInputStream( packageServer );

        if( moduleXml != null )
        {
            try
            {
                setDocument( XMLUtils.parseDocument( new InputSource( moduleXml ) ) );
            }
            catch( Exception ex )
            {
                // Parse errors are only printed, and the getter then returns whatever was
                // collected.
                ex.printStackTrace();
            }
        }
    }

    private InputStream getInputStream( String packageName )
    {
        InputStream moduleXml = null;
        try
        {
            // For example, packageName a.b.c becomes /a/b/c/module.xml at the classpath root. A
            // null packageName throws inside the try, so the method returns null.
            moduleXml = BGInstalledModule.class
                .getResourceAsStream( "/" + packageName.replace( '.', '/' ) + "/module.xml" );
        }
        catch( Exception ex )
        {
        }
        return moduleXml;
    }

    @Override
    public BGInstalledModule setTitle( String title )
    {
        // Overridden only to return BGInstalledModule, so setTitle can sit in a chain with setName
        // and setType.
        super.setTitle( title );
        return this;
    }
}
