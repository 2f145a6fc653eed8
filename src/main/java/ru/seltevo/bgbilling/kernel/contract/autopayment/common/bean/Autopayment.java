/*
 * Mutable bean for a contract's autopayment. Its setters return this so calls can be chained, and
 * the id is kept by the Id superclass.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean;

import java.math.BigDecimal;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.PeriodWithTime;

/**
 * Автоплатеж договора в модуле приёма платежей: режим, сумма, параметры режима (строки
 * "ключ=значение") и период действия; период без конца - текущий автоплатеж.
 */
public class Autopayment
	extends Id
{
	private int contractId;
	/**
	 * Period of validity; per the class comment, a period without an end marks the current
	 * autopayment.
	 */
	private PeriodWithTime period;
	private BigDecimal sum;
	/**
	 * Kind of schedule; modeData holds its key=value parameters.
	 */
	private AutopaymentMode mode;
	private String modeData;
	private String data;
	private String accessToken;

	/**
	 * Overridden only to return Autopayment, so chained calls keep this type.
	 */
	@Override
	public Autopayment setId( int id )
	{
		super.setId( id );
		return this;
	}

	public int getContractId()
	{
		return contractId;
	}

	public Autopayment setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}

	public PeriodWithTime getPeriod()
	{
		return period;
	}

	public Autopayment setPeriod( PeriodWithTime period )
	{
		this.period = period;
		return this;
	}

	public BigDecimal getSum()
	{
		return sum;
	}

	public Autopayment setSum( BigDecimal sum )
	{
		this.sum = sum;
		return this;
	}

	public AutopaymentMode getMode()
	{
		return mode;
	}

	public Autopayment setMode( AutopaymentMode mode )
	{
		this.mode = mode;
		return this;
	}

	public String getModeData()
	{
		return modeData;
	}

	public Autopayment setModeData( String modeData )
	{
		this.modeData = modeData;
		return this;
	}

	/**
	 * Данные платёжной системы.
	 */
	public String getData()
	{
		return data;
	}

	public Autopayment setData( String data )
	{
		this.data = data;
		return this;
	}

	/**
	 * Ключ доступа к платёжному средству, выданный платёжной системой.
	 */
	public String getAccessToken()
	{
		return accessToken;
	}

	public Autopayment setAccessToken( String accessToken )
	{
		this.accessToken = accessToken;
		return this;
	}
}
