package ru.seltevo.bgbilling.kernel.network.radius;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.tinyradius.attribute.IntegerAttribute;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.attribute.StringAttribute;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.util.RadiusException;

import ru.seltevo.common.Utils;

/**
 * Пакет RADIUS (RFC 2865): код, идентификатор, аутентификатор и атрибуты. Кодирование пакетов,
 * раскрытие пароля User-Password общим секретом и аутентификатор ответа - библиотека TinyRadius.
 * Производитель атрибута -1 - стандартный атрибут, иначе - атрибут Vendor-Specific этого
 * производителя.
 */
public class RadiusPacket
{
	public static final byte ACCESS_REQUEST = 1;
	public static final byte ACCESS_ACCEPT = 2;
	public static final byte ACCESS_REJECT = 3;
	public static final byte STATUS_SERVER = 12;

	/**
	 * Аутентификатор пакета; у запроса - Request Authenticator.
	 */
	public final byte[] authenticator;

	private final org.tinyradius.packet.RadiusPacket packet;

	private RadiusPacket( org.tinyradius.packet.RadiusPacket packet )
	{
		this.packet = packet;
		this.authenticator = packet.getAuthenticator();
	}

	/**
	 * Запрос из датаграммы NAS с общим секретом secret (пароль User-Password раскрыт).
	 */
	public static RadiusPacket decodeRequest( byte[] data, int length, String secret )
		throws IOException, RadiusException
	{
		// Only the first length bytes of the buffer are decoded.
		return new RadiusPacket( org.tinyradius.packet.RadiusPacket.decodeRequestPacket( new ByteArrayInputStream( data, 0, length ), secret ) );
	}

	/**
	 * Ответ на этот запрос с кодом code и тем же идентификатором.
	 */
	public RadiusPacket newResponse( byte code )
	{
		// The same identifier lets the NAS match the reply. No attributes are copied from the
		// request.
		return new RadiusPacket( new org.tinyradius.packet.RadiusPacket( code, packet.getPacketIdentifier() ) );
	}

	/**
	 * Ответ в байтах: аутентификатор ответа считается по запросу request и общему секрету secret.
	 */
	public byte[] encodeResponse( String secret, RadiusPacket request )
		throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packet.encodeResponsePacket( out, secret, request.packet );
		return out.toByteArray();
	}

	public byte getCode()
	{
		// The int packet type is narrowed to byte; the codes used here (1, 2, 3, 12) fit.
		return (byte)packet.getPacketType();
	}

	public void setCode( byte code )
	{
		packet.setPacketType( code );
	}

	public String getStringAttribute( int vendor, int type, String def )
	{
		RadiusAttribute attribute = getAttribute( vendor, type );
		return attribute != null ? attribute.getAttributeValue() : def;
	}

	public int getIntAttribute( int vendor, int type, int def )
	{
		RadiusAttribute attribute = getAttribute( vendor, type );
		// An integer attribute gives its number directly. Any other type is parsed from its string
		// value, with def if absent or unparsable.
		if( attribute instanceof IntegerAttribute )
		{
			return ((IntegerAttribute)attribute).getAttributeValueInt();
		}
		return attribute != null ? Utils.parseInt( attribute.getAttributeValue(), def ) : def;
	}

	/**
	 * Заменяет атрибуты type производителя vendor одним со значением value.
	 */
	public void setStringAttribute( int vendor, int type, String value )
	{
		// -1 selects standard attributes; otherwise only this vendor's attributes of the type are
		// removed.
		if( vendor == -1 )
		{
			packet.removeAttributes( type );
		}
		else
		{
			packet.removeAttributes( vendor, type );
		}
		addStringAttribute( vendor, type, value );
	}

	/**
	 * Добавляет атрибут type производителя vendor со значением value к уже имеющимся.
	 */
	public void addStringAttribute( int vendor, int type, String value )
	{
		StringAttribute attribute = new StringAttribute( type, value );
		// TinyRadius takes vendor id -1 as a standard attribute.
		attribute.setVendorId( vendor );
		packet.addAttribute( attribute );
	}

	/**
	 * Подходит ли пароль password к паролю запроса Access-Request (PAP или CHAP).
	 */
	boolean verifyPassword( String password )
	{
		try
		{
			// false for a null password, for packets that are not Access-Request, and when
			// TinyRadius cannot check the password.
			return password != null && packet instanceof AccessRequest && ((AccessRequest)packet).verifyPassword( password );
		}
		catch( RadiusException e )
		{
			return false;
		}
	}

	private RadiusAttribute getAttribute( int vendor, int type )
	{
		return vendor == -1 ? packet.getAttribute( type ) : packet.getAttribute( vendor, type );
	}
}
