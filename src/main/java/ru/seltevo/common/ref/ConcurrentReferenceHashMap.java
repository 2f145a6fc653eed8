package ru.seltevo.common.ref;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Потокобезопасная таблица, значения которой хранятся по ссылкам выбранного типа: с
 * {@link ReferenceType#SOFT} значение может быть освобождено сборщиком мусора при нехватке
 * памяти, и тогда ключа в таблице как бы нет. Ключи хранятся обычными ссылками.
 */
public class ConcurrentReferenceHashMap<K, V>
{
	/**
	 * Тип ссылки на значение.
	 */
	public enum ReferenceType
	{
		/** Обычная ссылка. */
		STRONG,
		/** Мягкая ссылка ({@link SoftReference}). */
		SOFT
	}

	private final ConcurrentHashMap<K, Object> map;
	private final ReferenceType valueType;

	/**
	 * @param keyType только {@link ReferenceType#STRONG}
	 */
	public ConcurrentReferenceHashMap( int initialCapacity, ReferenceType keyType, ReferenceType valueType )
	{
		if( keyType != ReferenceType.STRONG )
		{
			throw new IllegalArgumentException( "keyType: " + keyType );
		}
		this.map = new ConcurrentHashMap<>( initialCapacity );
		this.valueType = valueType;
	}

	/**
	 * Значение по ключу или null.
	 */
	public V get( K key )
	{
		return value( map.get( key ) );
	}

	public boolean containsKey( K key )
	{
		// A cleared soft value counts as absent even though its key is still in the table.
		return get( key ) != null;
	}

	public void put( K key, V value )
	{
		// With STRONG, a null value throws NullPointerException from ConcurrentHashMap; with SOFT
		// it is stored but reads as absent.
		map.put( key, reference( value ) );
	}

	/**
	 * Записывает значение, если по ключу его нет (или оно освобождено).
	 *
	 * @return прежнее значение или null, если записано value
	 */
	public V putIfAbsent( K key, V value )
	{
		// The array lets the lambda hand the previous value out.
		Object[] previous = new Object[1];
		// compute is atomic per key, so two callers cannot both store a value; a cleared soft
		// reference is replaced as if absent.
		map.compute( key, ( k, old ) -> {
			previous[0] = value( old );
			// Keeps the old reference object while its value is still live.
			return previous[0] != null ? old : reference( value );
		} );
		@SuppressWarnings( "unchecked" )
		V result = (V)previous[0];
		return result;
	}

	private Object reference( V value )
	{
		return valueType == ReferenceType.SOFT ? new SoftReference<>( value ) : value;
	}

	@SuppressWarnings( "unchecked" )
	private V value( Object stored )
	{
		// STRONG values are stored directly; a cleared soft reference gives null.
		return (V)( stored instanceof SoftReference<?> reference ? reference.get() : stored );
	}
}
