package ru.seltevo.bgbilling.kernel.contract.limit.server.service;

import jakarta.jws.WebService;

import seltevo.billing.server.contract.bean.LimitChangeTask;

import java.math.BigDecimal;
import java.time.LocalDate;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitAvto;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitLog;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitParameters;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.enums.LimitMode;
import ru.seltevo.bgbilling.kernel.contract.limit.common.service.ContractLimitService;
import ru.seltevo.bgbilling.kernel.contract.limit.server.bean.ContractLimitLogManager;
import ru.seltevo.bgbilling.kernel.contract.limit.server.bean.LimitManager;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Лимит договора через {@link LimitManager} на соединении сервиса.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.limit.common.service.ContractLimitService")
public class ContractLimitServiceImpl
    extends AbstractService
    implements ContractLimitService
{
    @Override
    public void contractLimitUpdate( int contractId, BigDecimal limit, String comment, int days )
        throws BGException
    {
        tryCall( () -> {
            Contract contract = contract( contractId );
            LimitManager limitManager = new LimitManager( getConnection() );
            limitManager.updateContractLimit( userId, limit, contractId, comment, days );
            if( days > 0 )
            {
                // задача вычтет изменение из лимита в день окончания
                limitManager.addMoveTask( new LimitChangeTask().setContractId( contractId ).setUserId( userId )
                    .setDate( TimeUtils.convertLocalDateToSqlDate( LocalDate.now().plusDays( days ) ) )
                    .setDeltaSum( limit.subtract( contract.getBalanceLimit() ) ) );
            }
        } );
    }

    @Override
    public SearchResult<ContractLimitAvto> contractLimitTaskList( int contractId, String status, Page page )
        throws BGException
    {
        return tryReturn( () -> {
            SearchResult<ContractLimitAvto> result = new SearchResult<>( page );
            new LimitManager( getConnection() ).searchContractLimitAvto( result, contractId, status );
            return result;
        } );
    }

    @Override
    public SearchResult<ContractLimitLog> contractLimitLogList( int contractId, Period period, Page page )
        throws BGException
    {
        return tryReturn( () -> {
            SearchResult<ContractLimitLog> result = new SearchResult<>( period, page );
            new ContractLimitLogManager( getConnection() ).searchContractLimitLog( result, contractId );
            return result;
        } );
    }

    @Override
    public void contractLimitLower( int contractId, BigDecimal sum, int days )
        throws BGException
    {
        tryCall( () -> {
            Contract contract = contract( contractId );
            LimitManager limitManager = new LimitManager( getConnection() );
            ContractLimitParameters parameters = limitManager.getContractLimitParameters( getSetup(), contract );
            if( sum.compareTo( parameters.getMinSumm() ) < 0 || sum.compareTo( parameters.getMaxSumm() ) > 0 )
            {
                throw new BGMessageException( "Сумма понижения должна быть от " + parameters.getMinSumm().toPlainString()
                                              + " до " + parameters.getMaxSumm().toPlainString() );
            }
            if( days < parameters.getMinDays() || days > parameters.getMaxDays() )
            {
                throw new BGMessageException( "Срок понижения должен быть от " + parameters.getMinDays() + " до " + parameters.getMaxDays() + " дней" );
            }
            if( contract.getBalanceLimit().subtract( sum ).compareTo( parameters.getMinLimit() ) < 0 )
            {
                throw new BGMessageException( "Лимит не может быть ниже " + parameters.getMinLimit().toPlainString() );
            }
            limitManager.lowLimit( contractId, sum, days );
        } );
    }

    @Override
    public void contractLimitManageModeUpdate( int contractId, int mode )
        throws BGException
    {
        tryCall( () -> {
            if( LimitMode.getLimitModeByCode( mode ) == null )
            {
                throw new BGIllegalArgumentException( "mode" );
            }
            new LimitManager( getConnection() ).setLimitManageMode( userId, contractId, mode );
        } );
    }

    private Contract contract( int contractId )
        throws BGException
    {
        Contract contract = getContract( contractId );
        if( contract == null )
        {
            throw new BGMessageException( "Договор не найден" );
        }
        return contract;
    }
}
