/*
 * Renders an XML source through an XSLT template loaded from the classpath under /xsl/. The output
 * is returned in memory as a named DataSource, either as the bare file or as the only entry of a
 * zip archive. A single instance is shared through getInstance; it keeps no state, and each call
 * builds its own transformer.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import jakarta.activation.DataSource;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Выгрузка данных в файл по XSL-шаблону. Шаблоны - ресурсы папки xsl/ программы.
 */
public class XSLManager
{
	private static final XSLManager instance = new XSLManager();

	public static XSLManager getInstance()
	{
		return instance;
	}

	/**
	 * Преобразует source шаблоном xsl с параметрами params (может быть null) в файл fileName типа
	 * contentType; с zip - в zip-архив с этим файлом.
	 */
	public DataSource transform( String xsl, Source source, Map<String, Object> params, String contentType, String fileName, boolean zip )
		throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The name is appended as given, so a template in a subfolder is passed as e.g.
		// reports/list.xsl.
		try( InputStream template = XSLManager.class.getResourceAsStream( "/xsl/" + xsl ) )
		{
			// getResourceAsStream gives null for a missing resource; this turns it into a
			// BGException naming the template.
			if( template == null )
			{
				throw new BGException( "Не найден шаблон " + xsl );
			}
			// A fresh transformer per call, since one Transformer must not be shared between
			// threads.
			Transformer transformer = TransformerFactory.newInstance().newTransformer( new StreamSource( template ) );
			if( params != null )
			{
				params.forEach( transformer::setParameter );
			}
			transformer.transform( source, new StreamResult( out ) );
		}

		if( !zip )
		{
			ByteArrayDataSource result = new ByteArrayDataSource( out.toByteArray(), contentType );
			result.setName( fileName );
			return result;
		}

		// The zip holds one entry named fileName and is itself named fileName plus .zip, so
		// report.csv becomes report.csv.zip; contentType is unused in this case.
		ByteArrayOutputStream zipOut = new ByteArrayOutputStream();
		try( ZipOutputStream zipStream = new ZipOutputStream( zipOut ) )
		{
			zipStream.putNextEntry( new ZipEntry( fileName ) );
			out.writeTo( zipStream );
			zipStream.closeEntry();
		}
		// Read only after try-with-resources has closed the zip stream, which writes the archive's
		// central directory.
		ByteArrayDataSource result = new ByteArrayDataSource( zipOut.toByteArray(), "application/zip" );
		result.setName( fileName + ".zip" );
		return result;
	}
}
