/*
 * Runs a receive loop on one UDP socket bound in the constructor. The source address of each
 * datagram selects a NAS from the processor's list, and the request is decoded with that NAS's
 * secret and handed to the processor. Any response is encoded with the same secret against the
 * request and sent back to the sender. The loop runs until the socket is closed.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;

/**
 * Приёмник запросов RADIUS: поток, который принимает датаграммы на адресе и порту UDP, отдаёт
 * запросы известных NAS обработчику и шлёт NAS его ответы. Датаграммы с адресов, где NAS нет, и
 * пакеты, которые не удалось разобрать, отбрасываются без ответа (RFC 2865).
 */
public class RadiusListenerWorker<N extends Nas<?, ?, ?>>
	extends Thread
{
	private static final Logger log = LogManager.getLogger();

	private final RadiusProcessor<?, N, ?> processor;

	private final DatagramSocket socket;

	public RadiusListenerWorker( RadiusProcessor<?, N, ?> processor, String host, int port )
		throws SocketException
	{
		super( "radius-" + host + ":" + port );
		this.processor = processor;
		this.socket = new DatagramSocket( new InetSocketAddress( host, port ) );
		// A daemon thread does not keep the JVM running.
		setDaemon( true );
	}

	@Override
	public void run()
	{
		log.info( "RADIUS listener started on {}", socket.getLocalSocketAddress() );
		// One buffer is reused for every datagram, and each one is fully decoded before the next
		// receive overwrites it.
		byte[] buffer = new byte[4096];
		while( !socket.isClosed() )
		{
			DatagramPacket datagram = new DatagramPacket( buffer, buffer.length );
			try
			{
				socket.receive( datagram );
			}
			catch( IOException e )
			{
				log.error( e.getMessage(), e );
				// A failed receive skips that datagram; once the socket is closed, the loop
				// condition ends the thread.
				continue;
			}
			N nas = processor.getNasList().getNas( datagram.getAddress() );
			if( nas == null )
			{
				log.warn( "Packet from {}, no NAS with this address: dropped", datagram.getAddress().getHostAddress() );
				continue;
			}
			try
			{
				RadiusPacket request = RadiusPacket.decodeRequest( datagram.getData(), datagram.getLength(), nas.getSecret() );
				RadiusPacket response = processor.process( this, nas, request );
				if( response != null )
				{
					byte[] data = response.encodeResponse( nas.getSecret(), request );
					socket.send( new DatagramPacket( data, data.length, datagram.getSocketAddress() ) );
				}
			}
			catch( Exception e )
			{
				log.error( "Error process packet from NAS " + nas.getId(), e );
			}
		}
	}
}
