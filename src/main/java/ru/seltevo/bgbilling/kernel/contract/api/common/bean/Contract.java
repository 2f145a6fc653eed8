/*
 * Holds one contract row as a mutable bean whose setters each return the same object, so a row can
 * be filled in one chained expression. The four predicates at the end derive the contract's place
 * in the super/sub hierarchy only from superContractId and balanceSubMode; they never read
 * dependSubList, so the two can disagree without any of them noticing.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.common.model.IdTitle;

/**
 * Договор (строка таблицы contract).
 * <p>
 * Код супердоговора: 0 - независимый договор, -1 - супердоговор, иначе - код супердоговора
 * субдоговора. Режим субдоговора: 0 - зависимый (баланс ведётся на супердоговоре), 1 - независимый.
 */
public class Contract
	extends IdTitle
{
	private String password;
	private String comment;
	/** Режим баланса: 0 - кредит, 1 - дебет. */
	private byte balanceMode;
	/** Лимит. */
	private BigDecimal balanceLimit;
	/** Маска групп. */
	private long groups;
	/** Тип лица: 0 - физическое, 1 - юридическое. */
	private byte personType;
	private int paramGroupId;
	/**
	 * Both dates are stored by the setters as the very objects passed in. Nothing here requires
	 * dateTo to be after dateFrom or to be non-null.
	 */
	private Date dateFrom;
	private Date dateTo;
	private boolean hidden;
	/**
	 * A new Contract starts at 0, so it is neither super nor sub until this is set.
	 */
	private int superContractId;
	/** Коды зависимых субдоговоров через запятую (у супердоговора). */
	private String dependSubList;
	/**
	 * Read only together with a positive superContractId; on a super contract or an independent
	 * contract its value changes no predicate.
	 */
	private byte balanceSubMode;
	private byte status;
	/**
	 * Kept apart from status: setStatus does not touch it, so whoever changes status must set this
	 * too.
	 */
	private Date statusTimeChange;
	private int commentPatternId;
	private int domainId;

	/**
	 * Overridden only to narrow the return type, so a chain that starts with setId or setTitle can
	 * go on with this class's setters.
	 */
	@Override
	public Contract setId( int id )
	{
		super.setId( id );
		return this;
	}

	@Override
	public Contract setTitle( String title )
	{
		super.setTitle( title );
		return this;
	}

	public String getPassword()
	{
		return password;
	}

	public Contract setPassword( String password )
	{
		this.password = password;
		return this;
	}

	public String getComment()
	{
		return comment;
	}

	public Contract setComment( String comment )
	{
		this.comment = comment;
		return this;
	}

	public byte getBalanceMode()
	{
		return balanceMode;
	}

	public Contract setBalanceMode( byte balanceMode )
	{
		this.balanceMode = balanceMode;
		return this;
	}

	public BigDecimal getBalanceLimit()
	{
		return balanceLimit;
	}

	public Contract setBalanceLimit( BigDecimal balanceLimit )
	{
		this.balanceLimit = balanceLimit;
		return this;
	}

	public long getGroups()
	{
		return groups;
	}

	public Contract setGroups( long groups )
	{
		this.groups = groups;
		return this;
	}

	public byte getPersonType()
	{
		return personType;
	}

	public Contract setPersonType( byte personType )
	{
		this.personType = personType;
		return this;
	}

	public int getParamGroupId()
	{
		return paramGroupId;
	}

	public Contract setParamGroupId( int paramGroupId )
	{
		this.paramGroupId = paramGroupId;
		return this;
	}

	public Date getDateFrom()
	{
		return dateFrom;
	}

	public Contract setDateFrom( Date dateFrom )
	{
		this.dateFrom = dateFrom;
		return this;
	}

	public Date getDateTo()
	{
		return dateTo;
	}

	public Contract setDateTo( Date dateTo )
	{
		this.dateTo = dateTo;
		return this;
	}

	public boolean isHidden()
	{
		return hidden;
	}

	public Contract setHidden( boolean hidden )
	{
		this.hidden = hidden;
		return this;
	}

	public int getSuperContractId()
	{
		return superContractId;
	}

	public Contract setSuperContractId( int superContractId )
	{
		this.superContractId = superContractId;
		return this;
	}

	public String getDependSubList()
	{
		return dependSubList;
	}

	public Contract setDependSubList( String dependSubList )
	{
		this.dependSubList = dependSubList;
		return this;
	}

	public byte getBalanceSubMode()
	{
		return balanceSubMode;
	}

	public Contract setBalanceSubMode( byte balanceSubMode )
	{
		this.balanceSubMode = balanceSubMode;
		return this;
	}

	public byte getStatus()
	{
		return status;
	}

	public Contract setStatus( byte status )
	{
		this.status = status;
		return this;
	}

	public Date getStatusTimeChange()
	{
		return statusTimeChange;
	}

	public Contract setStatusTimeChange( Date statusTimeChange )
	{
		this.statusTimeChange = statusTimeChange;
		return this;
	}

	public int getCommentPatternId()
	{
		return commentPatternId;
	}

	public Contract setCommentPatternId( int commentPatternId )
	{
		this.commentPatternId = commentPatternId;
		return this;
	}

	public int getDomainId()
	{
		return domainId;
	}

	public Contract setDomainId( int domainId )
	{
		this.domainId = domainId;
		return this;
	}

	/**
	 * Договор - супердоговор (у него есть субдоговоры, scid -1).
	 */
	public boolean isSuper()
	{
		// Any negative id counts as super, not only -1. For example, -1 and -5 both give true,
		// while 0 gives false.
		return superContractId < 0;
	}

	/**
	 * Договор - субдоговор (есть супердоговор).
	 */
	public boolean isSub()
	{
		// Zero is excluded, so an independent contract with 0 is neither super nor sub.
		return superContractId > 0;
	}

	/**
	 * Договор - зависимый субдоговор: его баланс ведётся на супердоговоре.
	 */
	public boolean isDependSub()
	{
		// A fresh object has balanceSubMode 0 but superContractId 0, so it gives false. With
		// superContractId 42 and mode 0 it gives true.
		return isSub() && balanceSubMode == 0;
	}

	/**
	 * Независимый субдоговор: баланс ведётся на нём самом.
	 */
	public boolean isIndependSub()
	{
		// Modes other than 0 and 1 make both this and isDependSub false, even on a sub contract.
		return isSub() && balanceSubMode == 1;
	}
}
