/*
 * Serves a contract's autopayment settings and operations over a web service. The enable flag and
 * settings search go to one ContractAutopaymentManager, created on first use and closed on
 * destroy. The mode listing reads module settings under a prefix built from the module name,
 * merged with defaults read by reflection from the module's Constants class. The mode check tests
 * a client's chosen mode against that listing. Payment search and invocation build a
 * module-specific AutopaymentManager by reflection on each call.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.server.service;

import seltevo.billing.server.util.Config;

import jakarta.annotation.PreDestroy;
import jakarta.jws.WebService;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.Autopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.AutopaymentMode;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopaymentMode;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopaymentMode.ContractAutopaymentModeAuto;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopaymentMode.ContractAutopaymentModePeriodic;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.service.ContractAutopaymentService;
import ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean.AbstractAutopaymentManager;
import ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean.ContractAutopaymentManager;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Сервис для работы с автоплатежом.
 *
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.autopayment.common.service.ContractAutopaymentService")
public class ContractAutopaymentServiceImpl
	extends AbstractService
	implements ContractAutopaymentService
{
	/**
	 * Created by getContractAutopaymentManager on the first call that needs it, then reused by
	 * later calls until destroy closes it and sets it back to null.
	 */
	private ContractAutopaymentManager contractAutopaymentManager;

	/**
	 * Runs when the container disposes of the service. Close errors are logged and not rethrown,
	 * so disposal goes on. Clearing the field means a later call would create a fresh manager
	 * instead of reusing a closed one.
	 */
	@PreDestroy
	void destroy()
	{
		try
		{
			if( contractAutopaymentManager != null )
			{
				contractAutopaymentManager.close();
				contractAutopaymentManager = null;
			}
		}
		catch( Exception ex )
		{
			logError( ex );
		}
	}

	@Override
	public SearchResult<ContractAutopayment> searchContractAutopayment( int contractId, Period period, String[] sort, Page page )
		throws BGException
	{
		// The result object carries the period, page and sort order in, and the manager fills it
		// in place, so the same object is returned.
		SearchResult<ContractAutopayment> searchResult = new SearchResult<>( period, page, sort );
		getContractAutopaymentManager().searchContractAutopayment( searchResult, contractId );
		return searchResult;
	}

	@Override
	public boolean isEnabled( int contractId )
		throws BGException
	{
		return getContractAutopaymentManager().isEnabled( contractId );
	}

	@Override
	public boolean setEnabled( int contractId, boolean enabled )
		throws BGException
	{
		// The user id comes from the userId field, which is not declared here and so is inherited
		// from AbstractService; it is passed to the manager along with the flag.
		return getContractAutopaymentManager().setEnabled( contractId, enabled, userId );
	}

	/**
	 * Per-module configuration obtained through getSetup().getConfig. It holds the module name,
	 * the settings prefix and the module's default autopayment setup, which may be null.
	 */
	public static class ContractAutopaymentConf
		extends Config
	{
		final ParameterMap defaultAutopaymentSetup;
		final String module;
		final String prefix;

		public ContractAutopaymentConf( int moduleId, ParameterMap moduleSetup, Setup serverSetup )
		{
			super( moduleId, moduleSetup, serverSetup );

			// The module name selects both the settings prefix and the module classes loaded by
			// reflection, so it must match the package name under ru.seltevo.bgbilling.modules.
			String name = ModuleCache.getInstance().getModule( moduleId ).getName();
			module = name;
			// For example, a module named "foo" gets the prefix "foo.", so the key
			// "foo.autopayment.enable" is later read as "autopayment.enable".
			prefix = name + ".";

			// Stays null if the Constants class or its field cannot be read. The failure is logged
			// only at debug level, so the module works without defaults.
			ParameterMap defaultAutopaymentSetup = null;
			try
			{
				// Получим настройки автоплатежа по умолчанию, по правилам класса
				// ru.seltevo.bgbilling.modules.<название модуля>.server.bean.Constants
				defaultAutopaymentSetup = (ParameterMap)Class.forName( "ru.seltevo.bgbilling.modules." + name + ".server.bean.Constants" ).getField( "defaultAutopaymentSetup" ).get( null );
			}
			catch( IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException | ClassNotFoundException e )
			{
				LogManager.getLogger().debug( e.getMessage() );
			}
			this.defaultAutopaymentSetup = defaultAutopaymentSetup;
		}
	}

	@Override
	public List<ContractAutopaymentMode> contractAutopaymentModeList( int contractId )
		throws BGException
	{
		// Resolves the prefix and defaults for this service's module before delegating to the
		// overload that builds the list.
		ContractAutopaymentConf contractAutopaymentConf = getSetup().getConfig( moduleId, ContractAutopaymentConf.class );
		return contractAutopaymentModeList( getSetup().getModuleSetup( moduleId ), getConnectionSet(), moduleId, contractAutopaymentConf.prefix, contractAutopaymentConf.defaultAutopaymentSetup, contractId );
	}

	private List<ContractAutopaymentMode> contractAutopaymentModeList( ParameterMap moduleSetup, ConnectionSet connectionSet, int moduleId, String prefix, ParameterMap defaultSetup, int contractId )
		throws BGException
	{
		// Keeps only the keys under the module prefix. The cast requires the module setup to be a
		// Preferences instance.
		moduleSetup = new Preferences( ((Preferences)moduleSetup).sub( prefix ) );
		if( defaultSetup != null )
		{
			// Merges the module's own keys with the defaults read from the module's Constants
			// class, when that class provides them.
			moduleSetup = defaultSetup.inherit( moduleSetup );
		}

		// Null is returned both when the setting is off and when the contract's flag is off.
		// Callers such as contractAutopaymentModeCheck treat null the same as an empty list.
		boolean autopaymentEnable = moduleSetup.getBoolean( "autopayment.enable", false );
		if( !autopaymentEnable )
		{
			// Автоплатеж выключен в настройках
			return null;
		}

		// Calls this service's own isEnabled, so the contract flag is read through the cached
		// manager.
		if( !isEnabled( contractId ) )
		{
			// Автоплатеж выключен
			return null;
		}

		if( defaultSetup == null )
		{
			// Логируем что нет настроек по умолчанию
			getLogger().info( "Autopayment enabled but defaultAutopaymentSetup not found" );
		}

		// Modes are added in the order week, month, auto, each only when its enable key is true.
		// If all three keys are false, the list is empty but not null.
		List<ContractAutopaymentMode> result = new ArrayList<>();

		boolean autopaymentModeWeekEnable = moduleSetup.getBoolean( "autopayment.mode.week.enable", false );
		if( autopaymentModeWeekEnable )
		{
			ContractAutopaymentMode.ContractAutopaymentModePeriodic mode = new ContractAutopaymentMode.ContractAutopaymentModePeriodic();
			mode.setMode( AutopaymentMode.WEEK );
			// With no keys set, the week mode gets day 1 and sum 50, with an allowed range of 50
			// to 3000. The month mode differs only in its maximum of 10000.
			mode.setDay( moduleSetup.getInt( "autopayment.mode.week.day.default", 1 ) );
			mode.setSum( moduleSetup.getBigDecimal( "autopayment.mode.week.sum.default", BigDecimal.valueOf( 50 ) ) );
			mode.setSumMin( moduleSetup.getBigDecimal( "autopayment.mode.week.sum.min", BigDecimal.valueOf( 50 ) ) );
			mode.setSumMax( moduleSetup.getBigDecimal( "autopayment.mode.week.sum.max", BigDecimal.valueOf( 3000 ) ) );
			result.add( mode );
		}

		boolean autopaymentModeMonthEnable = moduleSetup.getBoolean( "autopayment.mode.month.enable", false );
		if( autopaymentModeMonthEnable )
		{
			ContractAutopaymentMode.ContractAutopaymentModePeriodic mode = new ContractAutopaymentMode.ContractAutopaymentModePeriodic();
			mode.setMode( AutopaymentMode.MONTH );
			mode.setDay( moduleSetup.getInt( "autopayment.mode.month.day.default", 1 ) );
			mode.setSum( moduleSetup.getBigDecimal( "autopayment.mode.month.sum.default", BigDecimal.valueOf( 50 ) ) );
			mode.setSumMin( moduleSetup.getBigDecimal( "autopayment.mode.month.sum.min", BigDecimal.valueOf( 50 ) ) );
			mode.setSumMax( moduleSetup.getBigDecimal( "autopayment.mode.month.sum.max", BigDecimal.valueOf( 10000 ) ) );
			result.add( mode );
		}

		boolean autopaymentModeAutoEnable = moduleSetup.getBoolean( "autopayment.mode.auto.enable", false );
		if( autopaymentModeAutoEnable )
		{
			ContractAutopaymentMode.ContractAutopaymentModeAuto mode = new ContractAutopaymentMode.ContractAutopaymentModeAuto();
			mode.setMode( AutopaymentMode.AUTO );
			// With no keys set, the auto limits default to 500, 1000 and 3000 per day, week and
			// month, with maximums of 3000, 5000 and 10000.
			mode.setDaySum( moduleSetup.getBigDecimal( "autopayment.mode.auto.day.sum.default", BigDecimal.valueOf( 500 ) ) );
			mode.setDaySumMax( moduleSetup.getBigDecimal( "autopayment.mode.auto.day.sum.max", BigDecimal.valueOf( 3000 ) ) );
			mode.setWeekSum( moduleSetup.getBigDecimal( "autopayment.mode.auto.week.sum.default", BigDecimal.valueOf( 1000 ) ) );
			mode.setWeekSumMax( moduleSetup.getBigDecimal( "autopayment.mode.auto.week.sum.max", BigDecimal.valueOf( 5000 ) ) );
			mode.setMonthSum( moduleSetup.getBigDecimal( "autopayment.mode.auto.month.sum.default", BigDecimal.valueOf( 3000 ) ) );
			mode.setMonthSumMax( moduleSetup.getBigDecimal( "autopayment.mode.auto.month.sum.max", BigDecimal.valueOf( 10000 ) ) );
			result.add( mode );
		}

		return result;
	}

	@Override
	public void contractAutopaymentModeCheck( int contractId, ContractAutopaymentMode autopaymentMode )
		throws BGException
	{
		if( autopaymentMode == null )
		{
			throw new BGIllegalArgumentException( "autopaymentMode" );
		}
		if( autopaymentMode.getMode() == null )
		{
			throw new BGIllegalArgumentException( "autopaymentMode.mode" );
		}
		if( autopaymentMode.getMode() == null )
		{
			throw new BGIllegalArgumentException( "autopaymentMode.mode" );
		}

		// Reuses the listing, so the module setting, the contract flag and the per-mode enable
		// keys all apply to the check.
		List<ContractAutopaymentMode> contractAutopaymentModeList = contractAutopaymentModeList( contractId );
		if( contractAutopaymentModeList == null || contractAutopaymentModeList.size() == 0 )
		{
			throw new BGMessageException( "Невозможно подключить автоплатеж для данного договора.", "autopayment.disabled" );
		}

		// Поищем авторизованные параметры для данного типа автоплатежа
		ContractAutopaymentMode authorizedMode = contractAutopaymentModeList.stream()
			.filter( candidate -> candidate.getMode() == autopaymentMode.getMode() )
			.findFirst().orElse( null );
		if( authorizedMode == null )
		{
			throw new BGMessageException( "Невозможно подключить автоплатеж данного типа.", "autopaymentMode.mode.error" );
		}

		// Сделаем проверку на лимиты
		switch( autopaymentMode.getMode() )
		{
			case WEEK:
			case MONTH:
			{
				// Both casts assume the client's object has the class that matches its mode; a
				// mismatch throws ClassCastException.
				ContractAutopaymentModePeriodic m = (ContractAutopaymentModePeriodic)autopaymentMode;
				ContractAutopaymentModePeriodic a = (ContractAutopaymentModePeriodic)authorizedMode;
				if( m.getSum() == null )
				{
					throw new BGIllegalArgumentException( "autopaymentMode.sum" );
				}
				else if( a.getSumMin().compareTo( m.getSum() ) > 0 || a.getSumMax().compareTo( m.getSum() ) < 0 )
				{
					throw new BGMessageException( "Сумма должна быть в пределах от " + a.getSumMin() + " до " + a.getSumMax() + ".", "autopaymentMode.sum.range" );
				}
			}
				break;
			case AUTO:
			{
				ContractAutopaymentModeAuto m = (ContractAutopaymentModeAuto)autopaymentMode;
				ContractAutopaymentModeAuto a = (ContractAutopaymentModeAuto)authorizedMode;
				// All three limits are required and must be strictly positive; a zero or negative
				// value is rejected with the same message as a missing one.
				if( m.getDaySum() == null || BigDecimal.ZERO.compareTo( m.getDaySum() ) >= 0 || m.getWeekSum() == null || BigDecimal.ZERO.compareTo( m.getWeekSum() ) >= 0 || m.getMonthSum() == null || BigDecimal.ZERO.compareTo( m.getMonthSum() ) >= 0 )
				{
					throw new BGMessageException( "Укажите ограничения.", "autopaymentMode.auto.sum.empty" );
				}
				else if( m.getDaySum() != null && a.getDaySumMax().compareTo( m.getDaySum() ) < 0 )
				{
					throw new BGMessageException( "Сумма ограничения за день должна быть до " + a.getDaySumMax() + ".", "autopaymentMode.auto.day.sum" );
				}
				else if( m.getWeekSum() != null && a.getWeekSumMax().compareTo( m.getWeekSum() ) < 0 )
				{
					throw new BGMessageException( "Сумма ограничения за неделю должна быть до " + a.getWeekSumMax() + ".", "autopaymentMode.auto.week.sum" );
				}
				else if( m.getMonthSum() != null && a.getMonthSumMax().compareTo( m.getMonthSum() ) < 0 )
				{
					throw new BGMessageException( "Сумма ограничения за месяц должна быть до " + a.getMonthSumMax() + ".", "autopaymentMode.auto.month.sum" );
				}
			}
				break;
			default:
				// Reached for any mode value other than WEEK, MONTH or AUTO, even though the
				// authorized list only produces those three.
				throw new BGIllegalArgumentException( "autopaymentMode.mode" );
		}
	}

	/**
	 * Builds a new manager for each call instead of caching it. The class is chosen by the module
	 * name and must have a public constructor taking a Connection and an int module id.
	 */
	private AbstractAutopaymentManager newAutopaymentManager()
		throws BGException
	{
		return tryReturn( () -> {
			ContractAutopaymentConf contractAutopaymentConf = getSetup().getConfig( moduleId, ContractAutopaymentConf.class );
			return (AbstractAutopaymentManager)Class.forName( "ru.seltevo.bgbilling.modules." + contractAutopaymentConf.module + ".server.bean.AutopaymentManager" ).getConstructor( Connection.class, int.class ).newInstance( getConnection(), moduleId );
		} );
	}

	@Override
	public SearchResult<Autopayment> autopaymentSearch( int contractId, Period period, String[] sort, Page page )
		throws BGException
	{
		// Rejects zero and negative contract ids before any manager is created.
		if( contractId <= 0 )
		{
			throw new BGIllegalArgumentException();
		}
		return tryReturn( () -> {
			AbstractAutopaymentManager autopaymentManager = newAutopaymentManager();
			SearchResult<Autopayment> searchResult = new SearchResult<>( period, page, sort );
			autopaymentManager.searchAutopayment( searchResult, contractId );
			return searchResult;
		} );
	}

	@Override
	public void autopaymentInvoke( int contractId, BigDecimal amount )
		throws BGException
	{
		tryCall( () -> {
			// The same id check as in the search, here inside tryCall before the module manager is
			// created.
			if( contractId <= 0 )
			{
				throw new BGIllegalArgumentException();
			}
			AbstractAutopaymentManager autopaymentManager = newAutopaymentManager();
			autopaymentManager.invokeAutopayment( contractId, amount );
		} );
	}

	private ContractAutopaymentManager getContractAutopaymentManager()
	{
		// The assignment inside the supplier stores the new manager in the field, so later calls
		// reuse it. The supplier runs only while the field is null.
		return Optional.ofNullable( contractAutopaymentManager ).orElseGet( () -> contractAutopaymentManager = new ContractAutopaymentManager( getConnection(), moduleId ) );
	}
}
