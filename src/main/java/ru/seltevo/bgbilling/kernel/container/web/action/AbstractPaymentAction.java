/*
 * Base class for payment-module web actions. The constructor loads a per-module Constants class by
 * reflection, and payCheckSum reads its default minimum and maximum sums from it. pay and
 * autopayment only check that the module is attached to the contract, and pay also saves the payer
 * address; subclasses extend them, using payCheckSum to validate the requested sum and
 * autopaymentImpl to switch the contract's autopayment mode. autopaymentImpl closes or reuses the
 * current autopayment record, fills its mode data through mode-specific helpers, saves it and
 * fires a mode event. It then calls autopaymentRegisterOrder and autopaymentRedirect, which are
 * empty here for subclasses to override.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebOperation;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractUtils;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.Autopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.AutopaymentMode;
import ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean.AbstractAutopaymentManager;
import ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean.ContractAutopaymentManager;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.AutopaymentModeEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.model.PeriodWithTime;

/**
 * Общая логика для модулей по приему платежей.
 */
public abstract class AbstractPaymentAction
    extends AbstractAction
{
    /**
     * Класс Constants.
     */
    private Class<?> constantsClass = null;

    /**
     * Сумма к оплате.
     */
    protected BigDecimal sum = BigDecimal.ZERO;
    /**
     * Минимально возможная сумма к оплате.
     */
    protected BigDecimal sumMin = BigDecimal.ZERO;
    /**
     * Максимально возможная сумма к оплате.
     */
    protected BigDecimal sumMax = null;
    /**
     * Адрес плательщика.
     */
    protected String customerAddress = null;

    public AbstractPaymentAction( String moduleName )
    {
        super( moduleName );
        try
        {
            // The class name is built from the module name, so moduleName "x" loads
            // ru.seltevo.bgbilling.modules.x.server.bean.Constants.
            this.constantsClass = Class.forName( "ru.seltevo.bgbilling.modules." + moduleName + ".server.bean.Constants" );
        }
        catch( Exception ex )
        {
            // The failure is only logged, so the action is still built and constantsClass stays
            // null.
            getLogger().error( "Constants class for module \"{}\" not found", moduleName );
        }
    }

    @Override
    @WebOperation( title = "Основная страница" )
    public void execute()
            throws Exception
    {
        setResultParam( "pageTitle", getPageTitle( 1, moduleName, moduleId ) );
        setResultParam( "jspPage", "include/payment.jsp" );

        // With getBody=true the request is forwarded to the shared payment JSP fragment. Otherwise
        // only the page title and JSP name are set as result parameters.
        if( req.getBoolean( "getBody", false ) )
        {
            requestDispatcher( moduleName, "../include/payment" );
        }
    }

    /**
     * Проверка статусов.
     */
    @WebOperation( title = "Проверка статусов" )
    public void check()
            throws Exception
    {
        // Status checking just re-renders the main page through execute.
        execute();
    }

    @WebOperation( title = "Платеж" )
    public void pay()
            throws Exception
    {
        checkModuleOnContract( moduleId, "Оплата не доступна, модуль не подключен на договор.");
        customerAddress = req.get( "customerAddress");
        
        // The address is saved twice: once under this module's id and once under module id 0, a
        // copy shared with other modules.
        ContractUtils.saveCustomerAddress( con, moduleId, contractId, customerAddress );
        //store for other modules
        ContractUtils.saveCustomerAddress( con, 0, contractId, customerAddress );
    }

    /**
     * Защита по минимальной и максимальной сумме платежа.
     */
    protected BigDecimal payCheckSum()
            throws Exception
    {
        String prefixUpperCase = moduleName.toUpperCase();
        
        // Reads the static int fields <MODULE>_SUM_MIN and <MODULE>_SUM_MAX; get(null) works
        // because they are static. For module "pay" these are PAY_SUM_MIN and PAY_SUM_MAX.
        int defSumMin = (Integer)constantsClass.getDeclaredField( prefixUpperCase + "_SUM_MIN" ).get( null );
        int defSumMax = (Integer)constantsClass.getDeclaredField( prefixUpperCase + "_SUM_MAX" ).get( null );

        // The sum is rounded to kopecks with banker's rounding: 10.005 becomes 10.00 and 10.015
        // becomes 10.02. A missing parameter gives zero, which the check below rejects.
        sum = req.getBigDecimal( "sum", BigDecimal.ZERO ).setScale( 2, RoundingMode.HALF_EVEN );
        // The module settings <module>.sum.min and <module>.sum.max override the constants, which
        // serve only as defaults.
        sumMin = moduleSetup.getBigDecimal( moduleName + ".sum.min", new BigDecimal( defSumMin ) );
        sumMax = moduleSetup.getBigDecimal( moduleName + ".sum.max", new BigDecimal( defSumMax ) );
        // The sum must be positive and lie within inclusive bounds. With min 10 and max 15000,
        // 10.00 and 15000.00 pass, while 0.00 fails even if the configured minimum is 0.
        if( sum.compareTo( BigDecimal.ZERO ) > 0 && sum.compareTo( sumMin ) >= 0 && sum.compareTo( sumMax ) <= 0 )
        {
            return sum;
        }
        else
        {
            String errorMessage = "Некорректно введена сумма!";
            setResultParam( "errorMessage", errorMessage );
            // execute refills the main page parameters so the error is shown there. The exception
            // then aborts the operation.
            execute();
            throw new BGMessageException( errorMessage );
        }
    }

    @WebOperation( title = "Автоплатеж" )
    public void autopayment()
            throws Exception
    {
        checkModuleOnContract( moduleId, "Операция не доступна, модуль не подключен на договор." );

    }

    protected void autopaymentImpl( String prefix, AbstractAutopaymentManager autopaymentManager, Class<?> constantClass )
            throws Exception
    {
        // Both the module-wide setting <prefix>.autopayment.enable and the contract's own
        // autopayment flag must be on. Otherwise the request is only logged.
        boolean autopaymentEnable = moduleSetup.getBoolean( prefix + ".autopayment.enable", false );
        boolean contractAutopaymentEnabled = new ContractAutopaymentManager( con, moduleId ).isEnabled( contractId );

        if( autopaymentEnable && contractAutopaymentEnabled )
        {
            // An unknown mode code yields null, and then nothing is saved, sent or redirected.
            AutopaymentMode mode = AutopaymentMode.getAutopaymentModeByCode( req.getInt( "mode", 0 ) );
            if( mode != null )
            {
                Autopayment autopayment = autopaymentManager.getCurrentAutopayment( contractId );

                if( autopayment != null )
                {
                    // An active autopayment is always switched off first, even when the same mode
                    // is requested again.
                    if( autopayment.getMode() != AutopaymentMode.OFF )
                    {
                        autopaymentManager.autopaymentOff( autopayment );
                    }

                    // When the mode changes, the old record's period is closed at the current time
                    // and persisted, and a new record is started. When the mode stays the same,
                    // the existing record is reused and updated.
                    if( mode != autopayment.getMode() )
                    {
                        autopayment.getPeriod().setLocalDateTimeTo( LocalDateTime.now() );   
                        autopaymentManager.updateAutopayment( autopayment );
                        autopayment = null;
                    }
                }

                if( autopayment == null )
                {
                    autopayment = new Autopayment().setContractId( contractId );
                }

                // The event starts as OFF and each mode branch sets its own mode, so an OFF
                // request sends OFF.
                AutopaymentModeEvent autopaymentModeEvent = new AutopaymentModeEvent( contractId, moduleId, AutopaymentMode.OFF );
                // Existing mode data is parsed as newline-separated preferences so that the mode
                // helpers can update it in place before it is written back.
                Preferences modeDataMap = autopayment.getModeData() != null ? new Preferences( autopayment.getModeData(), "\n" ) : new Preferences();

                if( mode == AutopaymentMode.OFF )
                {
                    // Turning autopayment off zeroes the sum, clears the access token and opens a
                    // new period starting now with no end.
                    autopayment.setMode( AutopaymentMode.OFF ).setSum( BigDecimal.ZERO ).setPeriod( new PeriodWithTime( LocalDateTime.now(), null ) ).setAccessToken( null );
                }
                else
                {
                    String prefixUpperCase = prefix.toUpperCase();
                    if( mode == AutopaymentMode.WEEK )
                    {
                        autopaymentWeek( prefixUpperCase, modeDataMap, autopayment, constantClass );
                        autopaymentModeEvent.setAutopaymentMode( AutopaymentMode.WEEK );
                    }
                    else if( mode == AutopaymentMode.MONTH )
                    {
                        autopaymentMonth( prefixUpperCase, modeDataMap, autopayment, constantClass );
                        autopaymentModeEvent.setAutopaymentMode( AutopaymentMode.MONTH );
                    }
                    else if( mode == AutopaymentMode.AUTO )
                    {
                        autopaymentAuto( prefixUpperCase, modeDataMap, autopayment, constantClass );
                        autopaymentModeEvent.setAutopaymentMode( AutopaymentMode.AUTO );
                    }
                    
                    // The address is saved only under this module's id here, and the stored value
                    // is what gets passed to the order hook.
                    String customerAddress = ContractUtils.saveCustomerAddress( con, moduleId, contractId, req.get("customerAddress"));
                    autopaymentRegisterOrder( autopayment.getSum(), customerAddress);
                }

                autopayment.setModeData( modeDataMap.toString() );
                autopaymentManager.updateAutopayment( autopayment );

                EventProcessor.getInstance().request( autopaymentModeEvent );
                
                // The redirect hook receives true for any active mode and false after switching
                // off.
                autopaymentRedirect(autopayment.getMode() != AutopaymentMode.OFF);
            }
        }
        else
        {
            getLogger().error( "ContractId: {}; autopaymentEnable: {}; contractAutopaymentEnabled: {}", contractId, autopaymentEnable, contractAutopaymentEnabled );
        }
    }

    /**
     * Hook for registering the first autopayment order with the payment provider; empty by
     * default.
     */
    protected void autopaymentRegisterOrder( BigDecimal sum, String customerAddress )
            throws Exception
    {}

    protected void autopaymentRedirect( boolean redirect )
            throws Exception
    {}
}
