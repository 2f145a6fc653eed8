/*
 * Base class for module web actions that gathers values for a JSP page into an insertion-ordered
 * result map and then renders it. Apart from moduleName, the per-request fields (ids, setups,
 * context, request, connection) are not assigned here, so they must be set before any helper runs.
 * The period and paging helpers read request parameters, clamp them, and echo the values into the
 * result map or the XML root. The payment helpers load each module's "<server package>.Module"
 * class by reflection and store its payment data. requestDispatcher copies the map into request
 * attributes and includes /WEB-INF/jspf/<module>/<jsp>.jsp. activateCard checks a card, records a
 * payment, commits, recalculates the balance and publishes events.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import seltevo.billing.server.ActionResultContentType;
import seltevo.billing.server.BGPaymentModule;
import seltevo.billing.server.ModuleBase;
import seltevo.billing.server.contract.bean.ContractManager;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.bean.AbstractTransactionStatus;
import ru.seltevo.bgbilling.common.bean.TransactionUtils;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.MenuItem;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractModuleManager;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.Autopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.AutopaymentMode;
import ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean.AbstractAutopaymentManager;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.contract.basic.server.bean.ModulePaymentMethods;
import ru.seltevo.bgbilling.kernel.contract.config.server.bean.ContractModuleConfigDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.modules.card.server.bean.Card;
import ru.seltevo.bgbilling.modules.card.server.bean.CardDao;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.Result;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Базовый класс для всех модульных web-действий.
 * <p>
 * Содержит в себе шорткаты для всех базовых системных источников данных.
 */
public abstract class AbstractAction
	extends BGLogger 
{
	/**
	 * The ids start at -1 to mean "not set"; setModulePaymentMethods reads the contract's modules
	 * only when contractId is above 0.
	 */
	protected int userId = -1;
	protected int moduleId = -1;
	protected int contractId = -1;

	protected String moduleName;

	protected Setup setup = null;
	protected ModuleSetup moduleSetup = null;
	protected ActionContext context;
	protected ActionRequest req;
	/**
	 * Keeps insertion order, so attributes are copied in the order they were set. setResult,
	 * setResultParam, TransactionUtils and requestDispatcher all write to or read from this one
	 * map.
	 */
	final Map<String, Object> result = new LinkedHashMap<>(8);
	/**
	 * Key under which setResult stores its value, so a later setResultParam("result", ...) would
	 * overwrite it.
	 */
	static final String ACTION_RESULT = "result";
	protected ConnectionSet connectionSet;
	protected Connection con;

	/**
	 * Конструктор
	 * 
	 * @param moduleName простое имя модуля, например: reg-relations
	 */
	public AbstractAction( final String moduleName )
	{
		this.moduleName = moduleName;
	}

	public void execute() throws Exception
	{
		// Always records the body page name. The page is included right away only when the request
		// carries getBody=true; otherwise only the map is filled.
		setResultParam("jspPage", moduleName + "/body.jsp");

		if( req.getBoolean("getBody", false) )
			requestDispatcher(moduleName, "body");
	}

	protected void setResult( final Object result )
	{
		// Replaces any earlier value stored under ACTION_RESULT.
		this.result.put(ACTION_RESULT, result);
	}

	protected Map<String, Object> getResult()
	{
		return this.result;
	}
	
	/**
	 * Возвращает заголовок страницы на основании МД и номера его пункта меню.
	 * @param webMenuItemId системный номер пункта меню модуля
	 * @param moduleName системное имя модуля
	 */
	protected String getPageTitle(int webMenuItemId, String moduleName) throws Exception
	{
		return getPageTitle(webMenuItemId, moduleName, 0);
	}
	
	/**
	 * Заголовок берётся из пунктов меню модуля; если пункт не найден,
	 * возвращается название модуля.
	 * @param webMenuItemId Id страницы
	 * @param moduleId Id модуля
	 * @return Заголовок страницы
	 * @throws Exception
	 */
	protected String getPageTitle(int webMenuItemId, String moduleName, int moduleId) throws Exception
	{
		// When moduleId is 0, the kernel contract Module supplies the menu. Otherwise the cached
		// module is instantiated by reflection, but only if its name equals moduleName; reflection
		// failures are wrapped in BGException.
		BGModule bgModule = null;
		ModuleBase moduleBase = null;
		
		if (moduleId == 0) {
			moduleBase = new ru.seltevo.bgbilling.kernel.contract.api.server.Module();
		} else {
			bgModule = ModuleCache.getInstance().getModule(moduleId);
			if (bgModule != null && bgModule.getName().equals(moduleName)) {
				try {
					moduleBase = (ModuleBase)Class.forName(bgModule.getInstalledModule().getPackageServer() + ".Module").getConstructor().newInstance();
				} catch (Exception ex) {
					throw new BGException(ex);
				}
			}
		}

		if (moduleBase != null) {
			// Имя модуля не учитывается, так как ID неповторяем.
			for (MenuItem menuItem : moduleBase.getWebMenuItems(con, moduleName, moduleId)) {
				if (menuItem.getId() == webMenuItemId) {
					return menuItem.getTitle();
				}
			}
		}
		
		// Reached when no menu item id matches. The title is "Оплата" when no module was looked up
		// or the cache returned null. If the module was found but its name did not match, its own
		// title is used.
		return bgModule==null ? "Оплата" : bgModule.getTitle();
	}

	protected void setResultParam(String name, Object param)
	{
		result.put(name, param);
	}

	protected Object getResultParam(String name)
	{
		return result.get(name);
	}

	protected void addYearsElement(Result<?> result, ParameterMap moduleSetup)
	{
		// Builds a descending list from the current year, e.g. showyears 3 with current year Y
		// gives Y, Y-1, Y-2. A value of 0 or less gives an empty list.
		int showYears = moduleSetup.getInt("showyears", 3); // количество отображаемых лет
		int currentYear = new GregorianCalendar().get(Calendar.YEAR); // текущий год

		List<IdTitle> yearList = new ArrayList<>();
		for(int i = 0; i < showYears; i++)
		{
			int yearValue = currentYear - i;

			IdTitle year = new IdTitle();
			year.setId(yearValue);
			year.setTitle(String.valueOf(yearValue));

			yearList.add(year);
		}

		setResultParam("year_list", yearList);
	}

	/**
	 * Устарел, использовать getPeriodByYearMonthDays() 
	 */
	@Deprecated
	protected Period getPeriodByYearsAndDays()
	{
		Calendar currentDate = new GregorianCalendar();

		int year = req.getInt("year", currentDate.get(Calendar.YEAR));
		int month = req.getInt("month", currentDate.get(Calendar.MONTH) + 1);

		int dayFrom = req.getInt("day_from", 0);
		int dayTo = req.getInt("day_to", 0);
		int day = req.getInt("day", 0);
		
		// The raw request values are echoed before the defaults below are applied, so 0 is stored
		// for missing days.
		setResultParam("year", year);
		setResultParam("month", month);
		setResultParam("day_from", dayFrom);
		setResultParam("day_to", dayTo);

		// A single day overrides both ends. A from-day of 0 or less becomes 1, and a to-day of 0
		// or less becomes the last day of the month that currentDate falls in.
		if (day > 0)
			dayFrom = dayTo = day;
		if(dayFrom <= 0)
			dayFrom = 1;
		if(dayTo <= 0)
			dayTo = currentDate.getActualMaximum(Calendar.DAY_OF_MONTH);

		// Period takes a zero-based month, hence month - 1.
		Period p = new Period(year, month - 1, dayFrom, dayTo);
		setResultParam("date_from", p.getDateFrom());
		setResultParam("date_to", p.getDateTo());

		// "day" is set only when both ends fall on the same date, e.g. day=5 or day_from=day_to=5.
		if( TimeUtils.dateEqual(p.getDateFrom(), p.getDateTo()) )
			setResultParam("day", p.getDateFromCalendar().get(Calendar.DAY_OF_MONTH));

		setResultParam("period", p);
		setResultParam("now", new Date());

		return p;
	}
	
	/**
	 * <p>Формирует из запроса и возвращает период.
	 * <p>В запросе параметры: <code>(year без изменений), (month без изменений), день_от (от 1 до макс), день_до (от день_от до макс)</code>.
	 * @return период
	 */
	protected Period getPeriodByYearMonthDays()
	{
		Period period = new Period();
		
		Calendar calendar = new GregorianCalendar();
		// Clears the time of day so dateFrom starts at midnight.
		TimeUtils.clear_HOUR_MIN_MIL_SEC(calendar);
		
		int year = req.getInt("year", calendar.get(Calendar.YEAR));
		calendar.set(Calendar.YEAR, year);
		
		int month = req.getInt("month", calendar.get(Calendar.MONTH)+1);
		// A month outside 1..12 falls back to the current month.
		if (month < 1 || month > 12)
			month = calendar.get(Calendar.MONTH)+1;
		calendar.set(Calendar.MONTH, month-1);
		
		// Computed after year and month are set, so it reflects the requested month, e.g. 30 for a
		// 30-day month.
		int dayMax = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

		// Период! От!
		int dayFrom = req.getInt("day_from", 1);
		// Out of range values, including 0, fall back to 1, so the period never starts in the
		// previous month.
		if (dayFrom < 1 || dayFrom > dayMax)
			dayFrom = 1;
		calendar.set(Calendar.DAY_OF_MONTH, dayFrom);
		period.setDateFrom(calendar.getTime());
		
		// Период! По!
		int dayTo = req.getInt("day_to", dayMax);
		// An end before the start or past the month end becomes dayMax, e.g. day_from=10, day_to=5
		// in a 30-day month gives days 10..30.
		if (dayTo < dayFrom || dayTo > dayMax)
			dayTo = dayMax;
		calendar.set(Calendar.DAY_OF_MONTH, dayTo);
		// Moving to the next midnight and stepping back 1 ms makes dateTo 23:59:59.999 of dayTo,
		// so the end day is included in full.
		calendar.add(Calendar.DATE, 1);
		calendar.add(Calendar.MILLISECOND, -1);
		period.setDateTo(calendar.getTime());
		
		// Добавляем даты в корень xml назад.
		final Element dateElement = XMLUtils.createElement((Element)context.getRootNode(), "date");
		dateElement.setAttribute("year", String.valueOf(year));
		dateElement.setAttribute("month", String.valueOf(month));
		dateElement.setAttribute("day_from", String.valueOf(dayFrom));
		dateElement.setAttribute("day_to", String.valueOf(dayTo));
		
		return period;
	}
	
	/**
	 * <p>Формирует из запроса и возвращает период на один день.
	 * <p>В запросе параметры: <code>(year без изменений), (month без изменений), день (от 1 до макс, 0 = целый месяц)</code>.
	 * @return период
	 */
	protected Period getPeriodByYearMonthDay()
	{
		Period period = new Period();
		
		Calendar now = new GregorianCalendar();
		// The time of day is not cleared here, so both dates carry the current clock time.
		Calendar calendar = (Calendar)now.clone();
		
		int year = req.getInt("year", calendar.get(Calendar.YEAR));
		calendar.set(Calendar.YEAR, year);
		
		int month = req.getInt("month", calendar.get(Calendar.MONTH)+1);
		if (month < 1 || month > 12)
			month = calendar.get(Calendar.MONTH)+1;
		calendar.set(Calendar.MONTH, month-1);

		int day = req.getInt("day", 0);
		int dayMax = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// A missing or out-of-range day selects the whole month and is reported back as day 0.
		if (day < 1 || day > dayMax) {
			day = 0;
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			period.setDateFrom(calendar.getTime());
			calendar.set(Calendar.DAY_OF_MONTH, dayMax);
			period.setDateTo(calendar.getTime());
		} else {
			calendar.set(Calendar.DAY_OF_MONTH, day);
			period.setDateFrom(calendar.getTime());
			// For a single day, both ends are the same instant.
			period.setDateTo(calendar.getTime());
		}
		
		// Добавляем даты в корень xml назад.
		final Element dateElement = XMLUtils.createElement((Element)context.getRootNode(), "date");
		dateElement.setAttribute("year", String.valueOf(year));
		dateElement.setAttribute("month", String.valueOf(month));
		dateElement.setAttribute("day", String.valueOf(day));
		
		return period;
	}

	protected Page getPage()
	{
		// Uses a page size of 10 when the request gives none.
		return getPage(10);
	}

	protected Page getPage(int defaultPageSize)
	{
		Page page = new Page();
		// pageIndex defaults to 1. The page object is also stored as "page" for the view.
		page.setPageIndex(req.getInt("pageIndex", 1));
		page.setPageSize(req.getInt("pageSize", defaultPageSize));
		setResultParam("page", page);
		return page;
	}
	
	protected Period getPeriod()
	{
		final GregorianCalendar nowDate = new GregorianCalendar();
		// Month and year are not range-checked here. The month is converted to zero-based when the
		// Period is built.
		final int mm = req.getInt("month", nowDate.get(Calendar.MONTH) + 1);
		final int yy = req.getInt("year", nowDate.get(Calendar.YEAR));

		final Period p = new Period(yy, mm - 1, 1, 32);
		setResultParam("period", p);
		return p;
	}
	
	protected String getStatus(AbstractTransactionStatus status_default)
	{
		// The request's "status" wins; otherwise the default's code is used.
		String status = req.get("status");
		if (status == null)
			status = status_default.getCode();
		setResultParam("status", status);
		try {
			// statusList is built by reflectively calling a public values() method on the
			// default's class. If that fails, the error is only logged and statusList stays unset,
			// but the status is still returned.
			setResultParam("statusList", Arrays.asList((AbstractTransactionStatus[])status_default.getClass().getMethod("values").invoke(status_default)));
		} catch (IllegalAccessException|IllegalArgumentException|InvocationTargetException|NoSuchMethodException|SecurityException ex) {
			logError(ex);//не прекращаем выполнение для возможности работы других модулей в случае ошибки в этом
		}
		return status;
	}
	
	protected void setMinMaxSum(String prefix, Class<?> constantsClass)
	{
		// The prefix is upper-cased before TransactionUtils writes the limits into the result map.
		TransactionUtils.setMinMaxSum(moduleSetup, result, prefix.toUpperCase(), constantsClass);
	}
	
	protected void setPaymentMethods()
	{
		// Only classes annotated with BGPaymentModule contribute. Any exception, including a
		// missing class, leaves "paymentMethods" unset.
		BGModule bgModule = ModuleCache.getInstance().getModule(moduleId);
		try {
			Class<?> clazz = Class.forName(bgModule.getInstalledModule().getPackageServer() + ".Module");
			if (clazz.isAnnotationPresent(BGPaymentModule.class)) {
				ModuleBase moduleBase = (ModuleBase)clazz.getConstructor().newInstance();
				setResultParam("paymentMethods", moduleBase.getPaymentMethods(bgModule.getId()));
			}
			//если ошибка создания экземпляра, то это не модуль платежей - не делаем ничего
		} catch (Exception ex) {}
	}
	
	protected void setAutopaymentMethods()
	{
		// Same lookup as setPaymentMethods, but stores the module's autopayment methods under
		// "autopaymentMethods".
		BGModule bgModule = ModuleCache.getInstance().getModule(moduleId);
		try {
			Class<?> clazz = Class.forName(bgModule.getInstalledModule().getPackageServer() + ".Module");
			if (clazz.isAnnotationPresent(BGPaymentModule.class)) {
				ModuleBase moduleBase = (ModuleBase)clazz.getConstructor().newInstance();
				setResultParam("autopaymentMethods", moduleBase.getAutopaymentMethods(bgModule.getId()));
			}
			//если ошибка создания экземпляра, то это не модуль платежей - не делаем ничего
		} catch (Exception ex) {}
	}
	
	protected void setModulePaymentMethods()
	{
		List<ModulePaymentMethods> modulePaymentMethods = new ArrayList<>();
		
		// Stays empty when contractId is not positive or the lookup fails. In that case every
		// module is skipped and an empty list is stored.
		Set<Integer> contractModuleIds = new HashSet<>();
		if (contractId > 0) {
			try {
				contractModuleIds = new ContractModuleManager(con).getContractModuleSet(contractId);
			} catch (Exception ex) {
				logError(ex);
			}
		}
		
		for (BGModule bgModule : ModuleCache.getInstance().getModulesList()) {
			if (!contractModuleIds.contains(bgModule.getId()))
				continue;
			
			try {
				Class<?> clazz = Class.forName(bgModule.getInstalledModule().getPackageServer() + ".Module");
				// A payment module is included only while its "<name>.enable" setting is true,
				// which is the default when the setting is absent.
				if (clazz.isAnnotationPresent(BGPaymentModule.class) && Setup.getSetup().getModuleSetup(bgModule.getId()).getBoolean(bgModule.getName() + ".enable", true)) {
					ModuleBase moduleBase = (ModuleBase)clazz.getConstructor().newInstance();
					// Collects, per module, its payment methods, the contract's autopayment data
					// and the payment mode.
					ModulePaymentMethods methods = new ModulePaymentMethods()
							.setBgModule(bgModule)
							.setPaymentMethods(moduleBase.getPaymentMethods(bgModule.getId()))
							.setAutopaymentData(moduleBase.getContractAutopaymentData(bgModule.getId(), contractId, con))
							.setPaymentMode(moduleBase.getPaymentMode())
						;
					modulePaymentMethods.add(methods);
				}
			//если ошибка создания экземпляра, то это не модуль платежей - не делаем ничего
			} catch (Exception ex) {}
		}
		
		setResultParam("modulePaymentMethods", modulePaymentMethods);
	}
	
	protected void setAutopaymentData(int moduleId, int contractId, ParameterMap moduleSetup, Connection con, String prefix, AbstractAutopaymentManager autopaymentManager, Class<?> constantsClass) throws Exception
	{
		// Delegates to TransactionUtils, which writes the autopayment values into the shared
		// result map.
		TransactionUtils.setAutopaymentData(moduleId, contractId, result, con, prefix, autopaymentManager, constantsClass);
	}

	protected void setCustomerAddress(String prefix, Class<?> constantsClass) throws Exception
	{
		// установка в result значений customerAddress* считанными из contract-config и contract-module-config
		prefix = prefix.toUpperCase();
		// The setting keys are names of constants looked up on constantsClass, e.g. prefix "abc"
		// reads constant KEY_ABC_FISCALIZATION_CUSTOMER_ADDRESS_ENABLE. A missing constant yields
		// the default passed in.
		String keyCustomerAddressEnable = getFieldValue(constantsClass, "KEY_"+prefix+"_FISCALIZATION_CUSTOMER_ADDRESS_ENABLE", "");
		String keyCustomerAddressTitle = getFieldValue(constantsClass, "KEY_"+prefix+"_FISCALIZATION_CUSTOMER_ADDRESS_TITLE", "");
		String keyCustomerAddressRequired = getFieldValue(constantsClass, "KEY_"+prefix+"_FISCALIZATION_CUSTOMER_ADDRESS_REQUIRED", "");
		
		Setup setup = Setup.getSetup();//модуль может получить при желании данные из общих настроек
		// Module settings are used when moduleSetup is present; otherwise the global Setup is
		// read.
		boolean customerAddressEnable = moduleSetup!=null ? moduleSetup.getBoolean(keyCustomerAddressEnable, false) : setup.getBoolean(keyCustomerAddressEnable, false);
		setResultParam("customerAddressEnable", customerAddressEnable);
		ContractModuleConfigDao contractModuleConfigDao = new ContractModuleConfigDao(con, moduleId);
		// Title, required flag and the stored address are added only when the address is enabled.
		if (customerAddressEnable) {
			setResultParam("customerAddressTitle", moduleSetup!=null ? moduleSetup.get(keyCustomerAddressTitle, "Укажите E-mail или номер сотового для отправки чека") : setup.get(keyCustomerAddressTitle, "Укажите E-mail или номер сотового для отправки чека"));
			setResultParam("customerAddressRequired", moduleSetup!=null ? moduleSetup.getBoolean(keyCustomerAddressRequired, false) : setup.getBoolean(keyCustomerAddressRequired, false));
			setResultParam("customerAddress", contractModuleConfigDao.get(contractId, "customerAddress"));
		}

		//todo: если оставим такой вариант, то требуется внимание при объединении платежей в единую разметку
		setResultParam("paymentPhone", contractModuleConfigDao.get(contractId, "payment.phone"));
	}

	/**
	 * @param constantsClass класс, константы которого нужно получить
	 * @param field имя константы
	 * @param defaultValue значение по умолчанию
	 * @return значение константы
	 */
	private String getFieldValue(final Class<?> constantsClass, final String field, final String defaultValue)
	{
		// Reads a static field via get(null). A missing field, a non-static field or a non-String
		// value returns defaultValue.
		String result = defaultValue;
		try {
			result = (String)constantsClass.getDeclaredField(field).get(null);
		} catch (Exception ex) {
			// nothing to do - default value will be returned
		}
		return result;
	}

	/**
	 * @param constantsClass класс, константы которого нужно получить
	 * @param field имя константы
	 * @param defaultValue значение по умолчанию
	 * @return значение константы
	 */
	private int getIntFieldValue(final Class<?> constantsClass, final String field, final int defaultValue)
	{
		int result = defaultValue;
		try {
			// The value must be an Integer constant; any failure, including the cast, returns
			// defaultValue.
			result = (Integer)constantsClass.getDeclaredField(field).get(null);
		} catch (Exception ex) {
			// nothing to do - default value will be returned
		}
		return result;
	}

	protected void setCustomerEmail(boolean customerEmailEnable, boolean customerEmailRequired) throws Exception
	{
		// The enable flag is always stored; the required flag and the stored e-mail are added only
		// when enabled.
		setResultParam("customerEmailEnable", customerEmailEnable);
		if (customerEmailEnable) {
			setResultParam("customerEmailRequired", customerEmailRequired);
			ContractModuleConfigDao contractModuleConfigDao = new ContractModuleConfigDao(con, moduleId);
			setResultParam("customerEmail", contractModuleConfigDao.get(contractId, "customerEmail"));
		}
	}

	protected void paymentForm(String moduleName, Class<?> constantsClass, Class<?> autopaymentManagerClass) throws Exception
	{
		// All values must be in the result map before requestDispatcher, which copies the map when
		// the form is included.
		setMinMaxSum(moduleName, constantsClass);
		setCustomerAddress(moduleName, constantsClass);

		setPaymentMethods();

		if (autopaymentManagerClass != null) {
			// The manager class must have a public (Connection, int) constructor. When no class is
			// given, autopayment data and methods are skipped.
			AbstractAutopaymentManager autopaymentManager = (AbstractAutopaymentManager)autopaymentManagerClass.getConstructor(Connection.class, int.class).newInstance(con, moduleId);
			setAutopaymentData(moduleId, contractId, moduleSetup, con, moduleName, autopaymentManager, constantsClass);
			setAutopaymentMethods();
		}

		requestDispatcher(moduleName, "form");
	}

	protected void requestDispatcher(final String module, final String jsp)
	{
		try {
			// Each result entry becomes a request attribute, and the whole map is also exposed as
			// "dataMap".
			for( Map.Entry<String, Object> e : result.entrySet() )
				context.request.setAttribute(e.getKey(), e.getValue());

			context.response.setContentType("text/html; charset=utf-8");
			context.request.setAttribute("dataMap", this.result);
			context.request.setAttribute("contentType", ActionResultContentType.binary);
			context.request.getRequestDispatcher("/WEB-INF/jspf/" + module + "/" + jsp + ".jsp").include(context.getRequest(), context.getResponse());
		} catch (Exception ex) {
			// Failures, including a failed include, are logged and not thrown, so the caller
			// continues as if rendering succeeded.
			logError(ex);
		}
	}
	

	protected void autopaymentWeek(String prefix, Preferences modeDataMap, Autopayment autopayment, Class<?> constants)
	{
		// toLowerCase applies only to the literal, not the prefix, e.g. prefix "Abc" gives
		// "Abc.autopayment.mode.week.day.default".
		String keyDayDefault = prefix + ".autopayment.mode.week.day.default".toLowerCase();
		// Uses day 1 unless configured. The request's dayOfWeek overrides either value.
		int autopaymentWeekDay = moduleSetup.getInt(keyDayDefault, 1);
		modeDataMap.set("autopayment.mode.week.day", String.valueOf(req.getInt("dayOfWeek", autopaymentWeekDay)));

		String keyWeekSumDefault = prefix + ".autopayment.mode.week.sum.default".toLowerCase();
		// Here toUpperCase applies only to the literal, so the constant name is prefix +
		// "_AUTOPAYMENT_MODE_WEEK_SUM_DEFAULT".
		int weekSumDefault = getIntFieldValue(constants, prefix + "_AUTOPAYMENT_MODE_WEEK_SUM_DEFAULT".toUpperCase(), 100);
		// The sum is resolved in three layers: the class constant (100 if absent), then the module
		// setting, then the request's weekSum.
		BigDecimal autopaymentWeekSum = moduleSetup.getBigDecimal(keyWeekSumDefault, new BigDecimal(weekSumDefault));
		autopaymentWeekSum = req.getBigDecimal("weekSum", autopaymentWeekSum);
		modeDataMap.set("autopayment.mode.week.sum", String.valueOf(autopaymentWeekSum));

		// The weekly sum becomes the autopayment amount.
		autopayment.setSum(autopaymentWeekSum);
		autopayment.setMode(AutopaymentMode.WEEK);
	}

	protected void autopaymentMonth(String prefix, Preferences modeDataMap, Autopayment autopayment, Class<?> constants)
	{
		String keyMonthDefault = prefix + ".autopayment.mode.month.day.default".toLowerCase();
		// Same layering as the weekly mode, with dayOfMonth and monthSum as the request overrides.
		int autopaymentMonthDay = moduleSetup.getInt(keyMonthDefault, 1);
		modeDataMap.set("autopayment.mode.month.day", String.valueOf(req.getInt("dayOfMonth", autopaymentMonthDay)));

		String keyMonthSumDefault = prefix + ".autopayment.mode.month.sum.default".toLowerCase();
		int monthSumDefault = getIntFieldValue(constants, prefix + "_AUTOPAYMENT_MODE_MONTH_SUM_DEFAULT".toUpperCase(), 100);
		BigDecimal autopaymentMonthSum = moduleSetup.getBigDecimal(keyMonthSumDefault, new BigDecimal(monthSumDefault));
		autopaymentMonthSum = req.getBigDecimal("monthSum", autopaymentMonthSum);
		modeDataMap.set("autopayment.mode.month.sum", String.valueOf(autopaymentMonthSum));

		autopayment.setSum(autopaymentMonthSum);
		autopayment.setMode(AutopaymentMode.MONTH);
	}

	protected void autopaymentAuto(String prefix, Preferences modeDataMap, Autopayment autopayment, Class<?> constants) {
		String keyAutoDaySumDefault = prefix + ".autopayment.mode.auto.day.sum.default".toLowerCase();
		// Each of the daily, weekly and monthly limits resolves as constant (100 if absent), then
		// module setting, then request.
		int autoDaySumDefault = getIntFieldValue(constants, prefix + "_AUTOPAYMENT_MODE_AUTO_DAY_SUM_DEFAULT".toUpperCase(), 100);
		BigDecimal autopaymentAutoMaxDaySum = moduleSetup.getBigDecimal(keyAutoDaySumDefault, new BigDecimal(autoDaySumDefault));
		autopaymentAutoMaxDaySum = req.getBigDecimal("maxDaySum", autopaymentAutoMaxDaySum);
		modeDataMap.set("autopayment.mode.auto.day.sum", String.valueOf(autopaymentAutoMaxDaySum));

		String keyAutoWeekSumDefault = prefix + ".autopayment.mode.auto.week.sum.default".toLowerCase();
		int autoWeekSumDefault = getIntFieldValue(constants, prefix + "_AUTOPAYMENT_MODE_AUTO_WEEK_SUM_DEFAULT".toUpperCase(), 100);
		BigDecimal autopaymentAutoMaxWeekSum = moduleSetup.getBigDecimal(keyAutoWeekSumDefault, new BigDecimal(autoWeekSumDefault));
		autopaymentAutoMaxWeekSum = req.getBigDecimal("maxWeekSum", autopaymentAutoMaxWeekSum);
		modeDataMap.set("autopayment.mode.auto.week.sum", String.valueOf(autopaymentAutoMaxWeekSum));

		String keyAutoMonthSumDefault = prefix + ".autopayment.mode.auto.month.sum.default".toLowerCase();
		int autoMonthSumDefault = getIntFieldValue(constants, prefix + "_AUTOPAYMENT_MODE_AUTO_MONTH_SUM_DEFAULT".toUpperCase(), 100);
		BigDecimal autopaymentAutoMaxMonthSum = moduleSetup.getBigDecimal(keyAutoMonthSumDefault, new BigDecimal(autoMonthSumDefault));
		autopaymentAutoMaxMonthSum = req.getBigDecimal("maxMonthSum", autopaymentAutoMaxMonthSum);
		modeDataMap.set("autopayment.mode.auto.month.sum", String.valueOf(autopaymentAutoMaxMonthSum));

		// Only the daily limit becomes the autopayment amount; the weekly and monthly limits live
		// only in modeDataMap.
		autopayment.setSum(autopaymentAutoMaxDaySum);
		autopayment.setMode(AutopaymentMode.AUTO);
	}

	protected String getContractTitle()
	{
		// Reads the contract cached in the session under "contract_current" and returns an empty
		// title when there is none.
		return Optional.ofNullable((Contract) context.getRequest().getSession().getAttribute("contract_current")).map(contract -> contract.getTitle()).orElse("");
	}

	protected Contract getContract(final int contractId) throws BGException {
		// Reads from the database, whereas getContract() returns the session copy, which may be
		// null.
		return ContractDao.getContract(con, contractId);
	}

	protected Contract getContract()
	{
		return (Contract)context.getRequest().getSession().getAttribute("contract_current");
	}

	protected void checkModuleOnContract(int moduleId, String message) throws SQLException, BGMessageException
	{
		// Checks the field contractId, not a parameter. The message is shown to the user when the
		// module is not attached to that contract.
		final Set<Integer> moduleSet = new ContractModuleManager(con).getContractModuleSet(contractId);
		if (!moduleSet.contains(moduleId))
			throw new BGMessageException(message);
	}

	private static boolean pinMatches(final String value, final String stored)
	{
		// A null on either side never matches.
		if (value == null || stored == null)
			return false;
		// MessageDigest.isEqual compares the UTF-8 bytes in time that does not depend on where
		// they first differ.
		return MessageDigest.isEqual(value.getBytes(StandardCharsets.UTF_8), stored.getBytes(StandardCharsets.UTF_8));
	}

	protected String activateCard(String login, String pswd, int contractId, int userId) throws Exception
	{
		// The second argument of each BGMessageException is an error code, e.g. "input_password"
		// when the password is empty.
		if (Utils.isEmptyString(pswd))
			throw new BGMessageException("Введите пароль!", "input_password");
		
		String pin_code;//key
		Date date1, date2; //date val
		int status;//status
		final CardDao cardManager = new CardDao(con, moduleId);
		final Card card = cardManager.findCard(login);
		if (card==null)
			throw new BGMessageException("Карты с НОМЕРОМ " + login + " не существует!", "not_found");

		pin_code = card.getCardPinCode();
		date1 = card.getDateBegin();
		date2 = card.getDateEnd();
		status = card.getStatus();

		// The stored code may hold either the cp1251 digest of the password or the plain password.
		// The non-short-circuit | runs both comparisons every time.
		boolean is_pasw_valid = pinMatches(Utils.getDigest(pswd, "cp1251"), pin_code) | pinMatches(pswd, pin_code);
		if (!is_pasw_valid)
			throw new BGMessageException("Неверно введен пароль!", "pswd_error");
		final Date now = new Date();
		// The card is usable only while now lies within begin..end, both ends inclusive.
		if (date1.after(now) || date2.before(now))
			throw new BGMessageException("Истек или не наступил период использования карты!", "expired");
		// Status 1 proceeds; 0 is locked, and 2 and 3 are already used. Any other value also
		// passes the switch.
		switch (status) {
			case 0:
				throw new BGMessageException("Карта заблокирована!", "locked");
			case 1:
				break;
			case 2:
				throw new BGMessageException("Карта активирована для логина!", "used");
			case 3:
				throw new BGMessageException("Карта активирована для баланса!", "used");
		}
		
		ContractManager contractManager = new ContractManager(con);
		// The card's payment service must be valid for this contract as of now.
		if (!contractManager.checkContractService(contractId, card.getServicePayId(), new Date())) {
			throw new BGMessageException("Данный контракт не может быть пополнен этой картой!", "not_this_contract");
		}
		// The contract id must be on the card before activated(card, 3) is called.
		card.setContractId(contractId);
		// A payment is recorded only when activation reports true; otherwise the method still
		// returns "ok".
		if (cardManager.activated(card, 3)) {
			Payment payment = new Payment()
					.setContractId(contractId)
					.setTypeId(card.getPaymentType())
					.setUserId(userId)
					.setSum(new BigDecimal(card.getSumma()))
					.setComment("N " + card.getId())
					.setDate(new Date())
			;
			// The payment comment carries the card id, e.g. "N 42".
			new PaymentDao(con).update(payment);

			Contract contract = ContractDao.getContract(con, contractId);

			// Commits before recalculating the balance; the try-with-resources closes
			// BalanceUtils.
			con.commit();
			try (BalanceUtils bu = new BalanceUtils(con)) {
				bu.updateBalance(payment.getDate(), contract);
			}
			
			// The payment and balance events are handed to the context after the commit, carrying
			// the same payment sum.
			context.publishAfterCommit(new PaymentEvent(userId, payment));
			context.publishAfterCommit(new ContractBalanceChangedEvent(contract.getId(), 3, payment.getSum()));
		}
		
		// Returned whenever no exception was thrown.
		return "ok";
	}
}
