/*
 * Sequence bean with id, title and purpose; setId and setTitle are overridden only to return
 * BGSequence, so chains such as the one in BGSequenceDao.getFromRS keep the subtype and can go on
 * to setSequenceType.
 */
package ru.seltevo.bgbilling.kernel.sequence.common.bean;

import ru.seltevo.bgbilling.kernel.sequence.common.bean.enums.BGSequenceType;
import ru.seltevo.common.model.IdTitle;

/**
 * Последовательность (таблица counter_sequence), на которую ссылается генератор.
 */
public class BGSequence
	extends IdTitle
{
	private BGSequenceType sequenceType;

	@Override
	public BGSequence setId( int id )
	{
		super.setId( id );
		return this;
	}

	@Override
	public BGSequence setTitle( String title )
	{
		super.setTitle( title );
		return this;
	}

	public BGSequenceType getSequenceType()
	{
		return sequenceType;
	}

	public BGSequence setSequenceType( BGSequenceType sequenceType )
	{
		this.sequenceType = sequenceType;
		return this;
	}
}
