/*
 * Describes a contract pattern: default values for a new contract plus the modules, services,
 * tariffs, scripts and creation-wizard settings applied to it. Every list and set starts empty
 * rather than null, so the getters return a usable collection unless a setter was given null.
 * Setters store the caller's collection itself and getters return it live, so items added through
 * a getter change the pattern.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import jakarta.xml.bind.annotation.XmlTransient;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;

import ru.seltevo.common.model.IdTitle;

/**
 * Шаблон договора: значения нового договора и то, что ему подключается при создании.
 */
public class ContractPattern
	extends IdTitle
{
	/** Маска групп договора. */
	private long groups;
	/** Коды меток договора. */
	private List<Integer> contractLabels = new ArrayList<>();
	/** Лимит. */
	private BigDecimal closesumma;
	/** Режим баланса: 0 - кредит, 1 - дебет. */
	private int mode;
	/** Тип лица: 0 - физическое, 1 - юридическое. */
	private int fc;
	/** Группа параметров договора. */
	private int paramsGroupId;
	/** Срок действия договора в днях; 0 - бессрочно. */
	private int daysToLive;
	/** Генератор названия договора. */
	private int namePatternId;
	/** Шаблон комментария договора. */
	private int patternId;
	/** Статус нового договора. */
	private int status;
	private int domainId;
	/** Меню личного кабинета. */
	private int webMenuId;
	/** Управление лимитом: "on" или "off". */
	private String limitMode;
	/** Класс проверки данных мастера создания договора. */
	private String masterHandlerClass;
	/** Выбор тарифа в мастере создания договора: "selectTariffFromGroup" - из группы шаблона. */
	private String masterTariffMode;
	/** Данные модулей и плагинов шаблона. */
	private Document data;
	/** Коды подключаемых модулей. */
	private List<String> moduleList = new ArrayList<>();
	/** Коды подключаемых услуг. */
	private List<String> serviceList = new ArrayList<>();
	/** Тарифные планы: "код[:позиция[:группа[:начало:сдвиг:окончание:длительность]]]". */
	private List<String> tariffPlanList = new ArrayList<>();
	/** Коды групп тарифов. */
	private List<Integer> tariffGroupList = new ArrayList<>();
	/** Коды подключаемых скриптов. */
	private List<Integer> scriptList = new ArrayList<>();
	/** Скрыт в списке шаблонов для создания договора. */
	private boolean hidden;
	/** Объекты договора, создаваемые по шаблону. */
	private String objectString;
	/** Режим шаблона. */
	private String patternMode;
	/** Обязательные параметры договора в мастере создания. */
	private Set<Integer> masterRequiredParameterIds = new LinkedHashSet<>();
	/** Необязательные параметры договора в мастере создания. */
	private Set<Integer> masterOptionalParameterIds = new LinkedHashSet<>();

	/**
	 * Only setTitle is overridden to return ContractPattern; setId keeps the return type declared
	 * by IdTitle.
	 */
	@Override
	public ContractPattern setTitle( String title )
	{
		super.setTitle( title );
		return this;
	}

	public long getGroups()
	{
		return groups;
	}

	public ContractPattern setGroups( long groups )
	{
		this.groups = groups;
		return this;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<Integer> getContractLabels()
	{
		return contractLabels;
	}

	public ContractPattern setContractLabels( List<Integer> contractLabels )
	{
		this.contractLabels = contractLabels;
		return this;
	}

	public BigDecimal getClosesumma()
	{
		return closesumma;
	}

	/**
	 * Plays the same role as Contract.balanceLimit under another name.
	 */
	public ContractPattern setClosesumma( BigDecimal closesumma )
	{
		this.closesumma = closesumma;
		return this;
	}

	public int getMode()
	{
		return mode;
	}

	/**
	 * Uses the same codes as Contract.balanceMode but is held as int, so copying it into a
	 * Contract needs a cast to byte.
	 */
	public ContractPattern setMode( int mode )
	{
		this.mode = mode;
		return this;
	}

	public int getFc()
	{
		return fc;
	}

	/**
	 * Uses the same codes as Contract.personType, likewise int versus byte.
	 */
	public ContractPattern setFc( int fc )
	{
		this.fc = fc;
		return this;
	}

	public int getParamsGroupId()
	{
		return paramsGroupId;
	}

	public ContractPattern setParamsGroupId( int paramsGroupId )
	{
		this.paramsGroupId = paramsGroupId;
		return this;
	}

	public int getDaysToLive()
	{
		return daysToLive;
	}

	public ContractPattern setDaysToLive( int daysToLive )
	{
		this.daysToLive = daysToLive;
		return this;
	}

	public int getNamePatternId()
	{
		return namePatternId;
	}

	public ContractPattern setNamePatternId( int namePatternId )
	{
		this.namePatternId = namePatternId;
		return this;
	}

	public int getPatternId()
	{
		return patternId;
	}

	public ContractPattern setPatternId( int patternId )
	{
		this.patternId = patternId;
		return this;
	}

	public int getStatus()
	{
		return status;
	}

	public ContractPattern setStatus( int status )
	{
		this.status = status;
		return this;
	}

	public int getDomainId()
	{
		return domainId;
	}

	public ContractPattern setDomainId( int domainId )
	{
		this.domainId = domainId;
		return this;
	}

	public int getWebMenuId()
	{
		return webMenuId;
	}

	public ContractPattern setWebMenuId( int webMenuId )
	{
		this.webMenuId = webMenuId;
		return this;
	}

	public String getLimitMode()
	{
		return limitMode;
	}

	/**
	 * Any string is accepted, not only "on" and "off".
	 */
	public ContractPattern setLimitMode( String limitMode )
	{
		this.limitMode = limitMode;
		return this;
	}

	public String getMasterHandlerClass()
	{
		return masterHandlerClass;
	}

	public ContractPattern setMasterHandlerClass( String masterHandlerClass )
	{
		this.masterHandlerClass = masterHandlerClass;
		return this;
	}

	public String getMasterTariffMode()
	{
		return masterTariffMode;
	}

	/**
	 * Any other value, or null, is stored the same way; this class gives it no meaning.
	 */
	public ContractPattern setMasterTariffMode( String masterTariffMode )
	{
		this.masterTariffMode = masterTariffMode;
		return this;
	}

	/**
	 * JAXB leaves this property out of XML binding, so the DOM document is not marshalled with the
	 * rest of the pattern.
	 */
	@XmlTransient
	public Document getData()
	{
		return data;
	}

	/**
	 * Stores the Document reference as given.
	 */
	public ContractPattern setData( Document data )
	{
		this.data = data;
		return this;
	}

	public List<String> getModuleList()
	{
		return moduleList;
	}

	/**
	 * Module and service codes are Strings, while scripts and tariff groups use Integer ids.
	 */
	public ContractPattern setModuleList( List<String> moduleList )
	{
		this.moduleList = moduleList;
		return this;
	}

	public List<String> getServiceList()
	{
		return serviceList;
	}

	public ContractPattern setServiceList( List<String> serviceList )
	{
		this.serviceList = serviceList;
		return this;
	}

	public List<String> getTariffPlanList()
	{
		return tariffPlanList;
	}

	/**
	 * Entries are kept as raw strings and parsed elsewhere. For example, "12" gives only a plan
	 * code, "12:1:3" adds a position and a group, and the full form has seven colon-separated
	 * parts.
	 */
	public ContractPattern setTariffPlanList( List<String> tariffPlanList )
	{
		this.tariffPlanList = tariffPlanList;
		return this;
	}

	public List<Integer> getTariffGroupList()
	{
		return tariffGroupList;
	}

	public ContractPattern setTariffGroupList( List<Integer> tariffGroupList )
	{
		this.tariffGroupList = tariffGroupList;
		return this;
	}

	public List<Integer> getScriptList()
	{
		return scriptList;
	}

	/**
	 * Replaces the default empty list with the caller's list, which may be null.
	 */
	public ContractPattern setScriptList( List<Integer> scriptList )
	{
		this.scriptList = scriptList;
		return this;
	}

	public boolean isHidden()
	{
		return hidden;
	}

	public ContractPattern setHidden( boolean hidden )
	{
		this.hidden = hidden;
		return this;
	}

	public String getObjectString()
	{
		return objectString;
	}

	public ContractPattern setObjectString( String objectString )
	{
		this.objectString = objectString;
		return this;
	}

	public String getPatternMode()
	{
		return patternMode;
	}

	public ContractPattern setPatternMode( String patternMode )
	{
		this.patternMode = patternMode;
		return this;
	}

	/**
	 * A LinkedHashSet keeps the first-insertion order and drops repeats: adding 5, 3, 5 leaves [5,
	 * 3].
	 */
	public Set<Integer> getMasterRequiredParameterIds()
	{
		return masterRequiredParameterIds;
	}

	/**
	 * Nothing keeps the required and optional sets disjoint, so an id may sit in both.
	 */
	public ContractPattern setMasterRequiredParameterIds( Set<Integer> masterRequiredParameterIds )
	{
		this.masterRequiredParameterIds = masterRequiredParameterIds;
		return this;
	}

	public Set<Integer> getMasterOptionalParameterIds()
	{
		return masterOptionalParameterIds;
	}

	/**
	 * Like the other setters, this may replace the LinkedHashSet default with any Set, so order
	 * and duplicate handling then follow the caller's set.
	 */
	public ContractPattern setMasterOptionalParameterIds( Set<Integer> masterOptionalParameterIds )
	{
		this.masterOptionalParameterIds = masterOptionalParameterIds;
		return this;
	}
}
