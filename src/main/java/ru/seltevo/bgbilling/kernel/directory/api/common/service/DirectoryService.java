package ru.seltevo.bgbilling.kernel.directory.api.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.ContractCommentPattern;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.TariffOptionGroup;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.xml.XmlAdapters;

/**
 * Справочники: их версии, удаление записей справочников адресов, группы опций тарифов, таблица
 * групп договоров, шаблоны комментариев договоров.
 */
@WebService
public interface DirectoryService
{
	/**
	 * Версия справочника элементов directoryItemClass модуля moduleId: меняется при каждом его
	 * изменении.
	 */
	@WebMethod
	long getVersion( @WebParam(name = "directoryItemClass") @XmlJavaTypeAdapter(XmlAdapters.ClassAdapter.class) Class<? extends Id> directoryItemClass,
					 @WebParam(name = "moduleId") int moduleId )
		throws BGException;

	/**
	 * Коды и названия элементов справочника directoryItemClass модуля moduleId.
	 */
	@WebMethod
	List<IdTitle> directoryItemList( @WebParam(name = "directoryItemClass") @XmlJavaTypeAdapter(XmlAdapters.ClassAdapter.class) Class<? extends IdTitle> directoryItemClass,
									 @WebParam(name = "moduleId") int moduleId )
		throws BGException;

	/**
	 * Удаление дома, которого нет в адресах договоров.
	 */
	@WebMethod
	void addressHouseDelete( @WebParam(name = "id") int id )
		throws BGException;

	/**
	 * Удаление записи справочника режима mode, если на неё не ссылаются дома; flag "new" удаляет и
	 * её параметры.
	 */
	@WebMethod
	void addressDirectoryDelete( @WebParam(name = "id") int id, @WebParam(name = "mode") int mode, @WebParam(name = "flag") String flag )
		throws BGException;

	/**
	 * Tariff option groups are keyed by a string code and do not extend IdTitle. So these four
	 * methods take a String id and cannot go through directoryItemList.
	 */
	@WebMethod
	List<TariffOptionGroup> tariffOptionGroupList()
		throws BGException;

	@WebMethod
	TariffOptionGroup tariffOptionGroupGet( @WebParam(name = "id") String id )
		throws BGException;

	@WebMethod
	void tariffOptionGroupUpdate( @WebParam(name = "tariffOptionGroup") TariffOptionGroup tariffOptionGroup )
		throws BGException;

	@WebMethod
	void tariffOptionGroupDelete( @WebParam(name = "id") String id )
		throws BGException;

	/**
	 * Группы договоров в JSON; calcContracts - с числом договоров каждой группы.
	 */
	@WebMethod
	String contractGroupTable( @WebParam(name = "calcContracts") boolean calcContracts )
		throws BGException;

	/**
	 * Returns full beans with pattern text, whereas directoryItemList carries only id and title.
	 */
	@WebMethod
	List<ContractCommentPattern> contractCommentPatternList()
		throws BGException;

	/**
	 * The whole bean is sent, including the pattern text with its ${param_N} and ${client:path}
	 * substitutions.
	 */
	@WebMethod
	void contractCommentPatternUpdate( @WebParam(name = "contractCommentPattern") ContractCommentPattern contractCommentPattern )
		throws BGException;

	/**
	 * Удаление шаблона, который не задан у договоров.
	 */
	@WebMethod
	void contractCommentPatternDelete( @WebParam(name = "contractCommentPatternId") int contractCommentPatternId )
		throws BGException;
}
