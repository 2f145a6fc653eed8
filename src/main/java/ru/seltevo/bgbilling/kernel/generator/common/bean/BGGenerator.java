/*
 * Bean for one generator row: an id and title from IdTitle plus a pattern, a sequence id and a
 * generator type, all set through setters that return this so a row can be built in one chained
 * expression.
 */
package ru.seltevo.bgbilling.kernel.generator.common.bean;

import ru.seltevo.bgbilling.kernel.generator.common.bean.enums.BGGeneratorType;
import ru.seltevo.common.model.IdTitle;

/**
 * Генератор значений по шаблону (таблица counter_generator).
 */
public class BGGenerator
	extends IdTitle
{
	private String pattern;
	private int sequenceId;
	private BGGeneratorType generatorType;

	/**
	 * Overridden only to narrow the return type to BGGenerator, so chaining keeps access to the
	 * setters below.
	 */
	@Override
	public BGGenerator setId( int id )
	{
		super.setId( id );
		return this;
	}

	@Override
	public BGGenerator setTitle( String title )
	{
		super.setTitle( title );
		return this;
	}

	public String getPattern()
	{
		return pattern;
	}

	public BGGenerator setPattern( String pattern )
	{
		this.pattern = pattern;
		return this;
	}

	public int getSequenceId()
	{
		return sequenceId;
	}

	public BGGenerator setSequenceId( int sequenceId )
	{
		this.sequenceId = sequenceId;
		return this;
	}

	public BGGeneratorType getGeneratorType()
	{
		return generatorType;
	}

	public BGGenerator setGeneratorType( BGGeneratorType generatorType )
	{
		this.generatorType = generatorType;
		return this;
	}
}
