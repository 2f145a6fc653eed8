/*
 * Exposes contract operations as a web service: reading and searching contracts, setting and
 * resetting passwords, reading and writing contract parameters, building the JSON summary for a
 * contract card, and creating, deleting and changing contracts and their modules. Most methods go
 * through one ContractDao kept in a field, which getContractDao creates on first use and destroy
 * closes. Some methods instead open their own ContractDao or parameter manager in
 * try-with-resources and leave the field alone. Writes are followed by events: some are queued
 * with context.publishAfterCommit and others are requested right away through EventProcessor.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import seltevo.billing.server.ApplicationModule;
import seltevo.billing.server.contract.ContractRemover;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.util.db.ColumnValue;

import jakarta.annotation.PreDestroy;
import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalAccessException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.ConfigParameter;
import ru.seltevo.bgbilling.kernel.admin.mail.server.MailMsg;
import ru.seltevo.bgbilling.kernel.admin.mail.server.mail.MailContractPasswordReset;
import ru.seltevo.bgbilling.kernel.admin.mail.server.mail.MailSendWebPassword;
import ru.seltevo.bgbilling.kernel.container.security.server.FindAction;
import ru.seltevo.bgbilling.kernel.container.security.server.ModuleAction;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCard;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractFilters;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractIdTitleComment;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPasswordLogItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractSearchParam;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.PersonalTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractFace;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractMode;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterHistoryData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.dto.ContractSearchDto;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractCommentUpdateEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractDomainModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedModuleEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractPasswordChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractModuleManager;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractPasswordLogDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter.ContractParameterGroupAttrDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.PersonalTariffManager;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractNoteDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.BalanceDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.config.server.bean.ContractModuleConfigDao;
import ru.seltevo.bgbilling.kernel.contract.function.server.PasswordManager;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelItem;
import ru.seltevo.bgbilling.kernel.contract.label.server.dao.ContractLabelDao;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.MultiListParamValues;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.ContractPatternDao;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.PatternContractMasterHandler;
import ru.seltevo.bgbilling.kernel.contract.plugin.PluginTreeNodeInterface;
import ru.seltevo.bgbilling.kernel.contract.search.common.ContractHistoryRecord;
import ru.seltevo.bgbilling.kernel.contract.search.server.ContractHistoryRecordDao;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.kernel.directory.api.server.dao.ContractCommentPatternDao;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractAddingSubEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractCreatedEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractParamBeforeChangeEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractParamChangedEvent;
import ru.seltevo.bgbilling.kernel.event.events.GetContractCardsListEvent;
import ru.seltevo.bgbilling.kernel.event.events.ValidateTextParamEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.server.util.PswdGen;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.IdTitleValue;
import ru.seltevo.common.model.MapHolder;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrContract;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrInt;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrMultiList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntityType;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrMultiList;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrText;

/**
 * Работа с договорами.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService")
public class ContractServiceImpl
    extends AbstractService
    implements ContractService
{
    /**
     * Shared DAO that getContractDao creates on first use and that most methods of this instance
     * then reuse. It is bound to the connection and userId seen at that first call. Methods that
     * open their own ContractDao in try-with-resources never read or change this field.
     */
    private ContractDao contractDao;

    /**
     * Runs when the container disposes of the instance. It closes the cached DAO if one was ever
     * created. A failure during close is logged and swallowed, so shutdown goes on.
     */
    @PreDestroy
    private void destroy()
    {
        try
        {
            if( contractDao != null )
            {
                contractDao.close();
                // Clearing the field after close means a later getContractDao call builds a new
                // DAO instead of handing out the closed one.
                contractDao = null;
            }
        }
        catch( Exception ex )
        {
            logError( ex );
        }
    }

    /**
     * Straight delegate to the shared DAO. Other methods in this class treat a null result from
     * get as "contract not found", for example contractPasswordReset and
     * contractIdTitleCommentGet.
     */
    @Override
    public Contract contractGet( int contractId )
        throws BGException
    {
        return getContractDao().get( contractId );
    }

    @Override
    public Contract contractByTitle( String contractTitle )
            throws BGException
    {
        // Lookup by title through the shared DAO. contractPasswordOnceCheck relies on this same
        // call and wraps its result in Optional, so a missing title maps to 0 there.
        return getContractDao().getByTitle( contractTitle );
    }

    @Override
    public ContractIdTitleComment contractIdTitleCommentGet( int contractId )
            throws BGException
    {
        // Copies only id, title and comment into the light bean. Optional.ofNullable turns a
        // missing contract into a null return instead of a NullPointerException from the mapping
        // lambda.
        return Optional.ofNullable( getContractDao().get( contractId ) )
                .map( a -> new ContractIdTitleComment()
                        .setId( a.getId() )
                        .setTitle( a.getTitle() )
                        .setComment( a.getComment() ) )
                .orElse( null );
    }

    @Override
    public List<Contract> contractSubList( int contractId, int subMode, boolean withSuperContractId, final Date onDate )
        throws BGException
    {
        // Picks the sub-contract source by subMode. Mode 0 reads the ids in the contract's
        // dependent sub list, and any other mode asks the DAO for sub-contracts of that mode. Both
        // results are filtered by onDate, and withSuperContractId then puts the super contract at
        // the head of the list.
        return tryReturn( () -> {
            Contract contract = null;
            List<Contract> list = new ArrayList<Contract>();
            // The contract itself is loaded only when it is needed: mode 0 needs its dependent sub
            // list, and withSuperContractId needs the object to prepend it.
            if( subMode == 0 || withSuperContractId )
            {
                contract = getContractDao().get( contractId );
            }

            if( subMode == 0 )
            {
                // A null onDate keeps every sub-contract. Otherwise a contract stays only when
                // onDate falls inside its dateFrom..dateTo period, as TimeUtils.dateInPeriod
                // decides.
                list.addAll(
                        getContractDao().getContracts( contract.getDependSubList() ).stream()
                                .filter( a -> onDate == null || TimeUtils.dateInPeriod( onDate, new Period( a.getDateFrom(), a.getDateTo() ) ) )
                                .toList()
                );
            }
            else
            {
                list.addAll(
                        getContractDao().getSubContracts( contractId, subMode ).stream()
                                .filter( a -> onDate == null || TimeUtils.dateInPeriod( onDate, new Period( a.getDateFrom(), a.getDateTo() ) ) )
                                .toList()
                );
            }

            // The super contract is inserted at index 0 after filtering, so the onDate check never
            // applies to it.
            if( withSuperContractId )
            {
                list.add( 0, contract );
            }
            return list;
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SearchResult<ContractSearchDto> searchContractByParameter( ContractSearchParam contractSearchParam )
            throws BGException
    {
        // Only the first entity filter is used, and its runtime type decides which DAO search
        // fills searchResult. An empty filter list returns an empty result that carries the
        // requested page. A first filter that matches none of the branches also returns the result
        // unfilled.
        return tryReturn( () -> {
            Objects.requireNonNull( contractSearchParam, "contractSearchParam must be not null" );

            SearchResult<ContractSearchDto> searchResult = new SearchResult<>( contractSearchParam.getPage() );

            if( contractSearchParam.getEntityFilter().isEmpty() )
            {
                return searchResult;
            }

            // The same ContractFilters, built from the id, face type and the sub, closed and
            // hidden flags, is passed to every type branch below.
            ContractFilters contractFilters = new ContractFilters().setContractId( contractSearchParam.getContractId() )
                    .setFaceType( contractSearchParam.getFaceType() )
                    .setSubContracts( contractSearchParam.isShowSubContracts() )
                    .setClosed( contractSearchParam.isShowClosed() )
                    .setHidden( contractSearchParam.isShowHidden() );

            // Any filters after index 0 are ignored here. Callers that need several entity filters
            // at once go through searchContractList, which hands the whole list to the DAO.
            FilterEntityAttr filterEntityAttr = contractSearchParam.getEntityFilter().get( 0 );
            if( filterEntityAttr instanceof FilterEntityAttrText attrText )
            {
                getContractDao().searchContractByParameterText( searchResult, contractFilters, attrText );
            }
            else if( filterEntityAttr instanceof FilterEntityAttrDate attrDate )
            {
                getContractDao().searchContractByParameterDate( searchResult, contractFilters, attrDate );
            }
            else if( filterEntityAttr instanceof FilterEntityAttrEmail attrEmail )
            {
                getContractDao().searchContractByParameterEmail( searchResult, contractFilters, attrEmail );
            }
            else if( filterEntityAttr instanceof FilterEntityAttrMultiList attrMultiList )
            {
                getContractDao().searchContractByParameterMultiList( searchResult, contractFilters, attrMultiList );
            }
            else if( filterEntityAttr instanceof FilterEntityAttrList attrList )
            {
                getContractDao().searchContractByParameterList( searchResult, contractFilters, attrList );
            }
            else if( filterEntityAttr instanceof FilterEntityAttrPhone attrPhone )
            {
                getContractDao().searchContractByParameterPhone( searchResult, contractFilters, attrPhone );
            }
            else if( filterEntityAttr instanceof FilterEntityAttrAddress attrAddress )
            {
                getContractDao().searchContractByParameterAddress( searchResult, contractFilters, attrAddress );
            }
            return searchResult;
        } );
    }

    @Override
    public SearchResult<ContractSearchDto> searchContractByObjectParameter( ContractSearchParam contractSearchParam )
            throws BGException
    {
        // Same shape as searchContractByParameter, but it searches object parameters. Only a text
        // filter in first position reaches the DAO; a filter of any other type returns an empty
        // result with the requested page.
        return tryReturn( () -> {
            Objects.requireNonNull( contractSearchParam, "contractSearchParam must be not null" );

            SearchResult<ContractSearchDto> searchResult = new SearchResult<>( contractSearchParam.getPage() );

            if( contractSearchParam.getEntityFilter().isEmpty() )
            {
                return searchResult;
            }

            ContractFilters contractFilters = new ContractFilters().setContractId( contractSearchParam.getContractId() )
                    .setFaceType( contractSearchParam.getFaceType() )
                    .setSubContracts( contractSearchParam.isShowSubContracts() )
                    .setClosed( contractSearchParam.isShowClosed() )
                    .setHidden( contractSearchParam.isShowHidden() );

            FilterEntityAttr filterEntityAttr = contractSearchParam.getEntityFilter().get( 0 );

            if( filterEntityAttr instanceof FilterEntityAttrText attrText )
            {
                getContractDao().searchContractByobjectParameterText( searchResult, contractFilters, attrText );
            }

            return searchResult;
        } );
    }

    @Override
    public SearchResult<ContractSearchDto> searchContractList( ContractSearchParam contractSearchParam )
            throws BGException
    {
        // Runs without the tryReturn wrapper. Title and comment decide the search in four ways:
        // both set filters by both; only comment filters by comment; only title first filters by
        // title and, if nothing matches, retries with the same text as a comment; neither runs
        // with the entity filters and labels alone.
        String title = contractSearchParam.getContractTitle();
        String comment = contractSearchParam.getContractComment();
        boolean inAllLabels = contractSearchParam.isInAllLabels();
        List<FilterEntityAttr> entityFilter = contractSearchParam.getEntityFilter();
        Set<Integer> labelsIds = contractSearchParam.getContractLabelsIds();
        ContractFilters contractFilters = new ContractFilters()
                .setContractId( contractSearchParam.getContractId() )
                .setFaceType( contractSearchParam.getFaceType() )
                .setSubContracts( contractSearchParam.isShowSubContracts() )
                .setClosed( contractSearchParam.isShowClosed() )
                .setHidden( contractSearchParam.isShowHidden() );
        // When the caller sends no page, page 1 with 25 rows is used. The same Page object is
        // later set back on the request and on the result.
        Page page = Optional.ofNullable( contractSearchParam.getPage() ).orElse( new Page( 1, 25 ));
        List<Contract> findedContracts;
        if( title != null && comment != null )
        {
            contractFilters.setTitle( title ).setComment( comment );
            findedContracts = getContractDao().list( contractFilters, entityFilter, page, labelsIds, inAllLabels );
        }
        else if( comment != null )
        {
            contractFilters.setComment( comment );
            findedContracts = getContractDao().list( contractFilters, entityFilter, page, labelsIds, inAllLabels );
        }
        else if( title != null )
        {
            contractFilters.setTitle( title );
            findedContracts = getContractDao().list( contractFilters, entityFilter, page, labelsIds, inAllLabels );
            // Title fallback example: a title of "ABC" that matches no contract title triggers a
            // second query with title cleared and comment "ABC". Only if both queries are empty is
            // the result empty.
            if( Utils.isEmptyCollection( findedContracts ) )
            {
                contractFilters.setTitle( null ).setComment( title );
                findedContracts = getContractDao().list( contractFilters, entityFilter, page, labelsIds, inAllLabels );
            }
        }
        else
        {
            findedContracts = getContractDao().list( contractFilters, entityFilter, page, labelsIds, inAllLabels );
        }
        // Writing the page back into the request lets the caller see the page object actually
        // used, including the default one.
        contractSearchParam.setPage( page );
        SearchResult<ContractSearchDto> searchResult = new SearchResult<>( page );
        // Each found contract becomes a DTO holding id, title, comment and a Period built from its
        // dateFrom and dateTo.
        searchResult.setList( findedContracts.stream()
                .map( a -> new ContractSearchDto()
                        .setContractId( a.getId() )
                        .setContractTitle( a.getTitle() )
                        .setContractComment( a.getComment() )
                        .setPeriod( new Period( a.getDateFrom(), a.getDateTo() )))
                .toList() );
        return searchResult;
    }

    @Override
    public SearchResult<ContractSearchDto> contractList( int contractId, String title, String comment, int fc, long groupMask,
            List<FilterEntityAttr> entityFilter, boolean subContracts, boolean closed, boolean hidden, Page page )
            throws BGException
    {
        // Adapts the flat argument list to a ContractSearchParam. The label bit mask goes through
        // Utils.maskToEnum and toIntegerList into a set of label ids, and inAllLabels is fixed to
        // false. Everything else then runs through searchContractList.
        ContractSearchParam contractSearchParam = new ContractSearchParam()
                .setContractId( contractId )
                .setContractTitle( title )
                .setContractComment( comment )
                .setFaceType( fc )
                .setContractLabelsIds( new HashSet<>( Utils.toIntegerList( Utils.maskToEnum( groupMask ) ) ) )
                .setEntityFilter( entityFilter )
                .setShowSubContracts( subContracts )
                .setShowClosed( closed )
                .setShowHidden( hidden )
                .setInAllLabels( false )
                .setPage( page );

        return searchContractList( contractSearchParam );
    }

    /**
     * Устанавливает для контракта указанный пароль или генерирует новый, если generate=true.
     */
    @Override
    public void contractPasswordUpdate( final int contractId, final String password, boolean generate )
        throws BGException
    {
        // A negative id is rejected before anything else; 0 passes this check. In generate mode
        // the supplied password is ignored. The steps run in a fixed order: validate, store, queue
        // the event, then write the log row.
        tryCall( () -> {
            if( contractId < 0 )
            {
                throw new BGIllegalArgumentException();
            }

            String pswd = password;
            if( generate )
            {
                pswd = PswdGen.generatePassword( getSetup() );
            }
            else
            {
                // Length bounds and the allowed character set come from the same setup as password
                // generation, so typed passwords follow the same limits as generated ones.
                int passwordMin = PswdGen.getPasswordLengthMin( getSetup() );
                int passwordMax = PswdGen.getPasswordLengthMax( getSetup() );
                String passwordChars = PswdGen.getPasswordChars( getSetup() );

                // A null or empty password is rejected here, before trim can be called on it. A
                // value made only of spaces passes this check but trims to length 0 and then fails
                // the length check whenever the minimum is above 0.
                if( Utils.isEmptyString( pswd ) )
                {
                    throw new BGMessageException( "Длина пароля должна быть от " + passwordMin + " до " + passwordMax + " символов!" );
                }

                // The trimmed value is what gets checked and stored. Example with min 6 and max 8:
                // a value with spaces around "abc123" trims to 6 characters and is accepted, while
                // "abc12" is rejected.
                pswd = pswd.trim();
                if( pswd.length() < passwordMin || pswd.length() > passwordMax )
                {
                    throw new BGMessageException( "Длина пароля должна быть от " + passwordMin + " до " + passwordMax + " символов!" );
                }

                if( !PswdGen.checkChars( pswd, passwordChars ) )
                {
                    throw new BGMessageException( "Пароль должен состоять из следующих символов: " + passwordChars );
                }
            }

            // The DAO write comes first, so a validation error above leaves the stored password
            // untouched.
            getContractDao().updatePassword( contractId, pswd );

            // The event is queued for after commit and carries the new password in plain form
            // along with the acting user.
            context.publishAfterCommit( new ContractPasswordChangedEvent( userId, contractId, pswd ) );

            // The log row records only the time, contract and user, never the password. It uses a
            // separate DAO on the current connection.
            new ContractPasswordLogDao( getConnection() ).addContractPasswordLogItem(
                    new ContractPasswordLogItem()
                            .setDatetime( new Date() )
                            .setContractId( contractId )
                            .setUserId( userId ) );
        } );
    }

    @Override
    public void sendWebPasswordOfContractToEmail( String email, int contractId )
        throws BGException
    {
        // Sends the contract's title as login and its stored password to the given recipients,
        // along with the server URL taken from setup. The same values go both into the typed mail
        // bean and into a plain text body part.
        tryCall( () -> {
            Setup setup = Setup.getSetup();
            Contract contract = getContract( contractId );
            // When the setup key is missing, serverUrl is null, and string concatenation then
            // writes the word null into the message body.
            String serverUrl = setup.get( "web.mail.server.url", null );

            String messageBody =
                  "URL сервера (личного кабинета): " + serverUrl + "\n"
                + "Логин:  \t" + contract.getTitle() + "\n"
                + "Пароль: \t" + contract.getPassword();

            MailSendWebPassword mailSendWebPassword = new MailSendWebPassword()
                    .setContract( contract )
                    .setServerUrl( serverUrl )
                    .setLogin( contract.getTitle() )
                    .setPassword( contract.getPassword() )
                    .setRecipients( email.replaceAll( "\n", ", " ) )
                    .setSubject( "Данные по договору № " + contract.getTitle() )
                    .addTextPart( "text", messageBody );

            new MailMsg( setup ).sendMessage( mailSendWebPassword );
        } );
    }

    @Override
    public boolean hasModuleInstance( int contractId, int moduleId )
        throws BGException
    {
        // Loads the set of module ids attached to the contract and tests membership. It opens a
        // new ContractModuleManager on every call.
        return tryReturn( () -> {
            return new ContractModuleManager( getConnection() ).getContractModuleSet( contractId ).contains( moduleId );
        } );
    }

    @Override
    public void contractPasswordReset( int contractId, String email )
        throws BGException
    {
        // Builds a one-time password for the contract and stores it under a key chosen by the web
        // auth mode. It then mails a link with that password to the email kept in a contract
        // parameter. A missing contract, missing email, email mismatch or bad auth mode
        // configuration each raise a BGMessageException with its own message key.
        tryCall( () -> {
            Setup setup = Setup.getSetup();
            Connection con = getConnection();
            Contract contract = contractGet( contractId );
            if( contract == null )
            {
                throw new BGMessageException( "Договор не найден", "passwordReset.contract.notFound" );
            }
            // Id of the contract parameter holding the reset email. It is -1 when the setup key is
            // absent, and is later reused for another purpose in auth mode 2.
            int paramId = setup.getInt( "contract.password.forgot.email.param.id", -1 );

            // Opens its own ContractDao and ContractParameterManager on the shared connection;
            // both are closed when the block ends. The cached DAO field is not used in this
            // method.
            try( ContractDao contractDao = new ContractDao( con, userId ) )
            {
                try( ContractParameterManager contractParameterManager = new ContractParameterManager( con ) )
                {
                    String contractEmail = contractDao.getEmailFromContractParameter( contractId, paramId );
                    if( contractEmail == null )
                    {
                        throw new BGMessageException( "Email для сброса пароля не указан", "passwordReset.email.notFound" );
                    }
                    // A null email skips the comparison, so a reset can be sent without the caller
                    // knowing the address. A non-null email must match one entry of the stored
                    // list through checkEmail.
                    if( email != null && !checkEmail( email, contractEmail ) )
                    {
                        throw new BGMessageException( "Email не совпадает с указанным в договоре", "passwordReset.email.notValid" );
                    }

                    PasswordManager passwordManager = new PasswordManager( con );
                    // Expiry in minutes: the minute key wins when present, otherwise the hour key
                    // times 60, and the default is 1 hour. Example: hour set to 3 with no minute
                    // key gives 180 minutes, and the mail then shows 180 / 60 = 3.
                    long passwordExpireMinute = setup.getLong( "contract.password.forgot.expire.minute", setup.getLong( "contract.password.forgot.expire.hour", 1 ) * 60l );
                    String emailLink = setup.get( "contract.password.forgot.link", "http://localhost:8080/bgbilling/webexecuter?action=ChangePassword&mid=contract&passwordOnce=${password}" );
                    String emailSubject = setup.get( "contract.password.forgot.email.subject", "Восстановление пароля" );
                    String emailText = setup.get( "contract.password.forgot.email.body", "Для восстановления пароля к серверу статистики по договору {contract} - перейдите по ссылке ниже (в течении {hour} часов) и смените пароль." );

                    String charArray = setup.get( "contract.password.forgot.char.array", "1234567890QWERTYUIOPLKJHGFDSAZXCVBNMqwertyuioplkjhgfdsazxcvbnm" );
                    // The one-time password is always 32 characters drawn from charArray, whether
                    // that comes from setup or from the default.
                    String password = passwordManager.getOncePassword( 32, charArray );

                    // парсинг параметра web.auth.modes
                    Map<Integer, Integer> authModes = new HashMap<Integer, Integer>();
                    String modes = setup.get( "web.auth.modes", null );
                    if( modes != null )
                    {
                        String[] parts = modes.split( ";" );
                        for( int i = 0; i < parts.length; i++ )
                        {
                            String[] mid_mode = parts[i].split( ":" );
                            if( mid_mode.length == 2 )
                            {
                                authModes.put(
                                        Utils.parseInt( mid_mode[0].trim(), 0 ),
                                        Utils.parseInt( mid_mode[1].trim(), 0 ) );
                            }
                        }
                    }

                    // Only the entry for key 0 is used, and its mode must be 1 or 2. A missing
                    // entry, 0, a negative value or 3 and above all raise the configuration error.
                    Integer authMode = authModes.get( 0 );
                    if( authMode == null || authMode <= 0 || authMode >= 3 )
                    {
                        throw new BGMessageException( "Ошибка конфигурации", "passwordReset.webAuthModes.notValid" );
                    }

                    // Mode 1 keys the one-time password by contract title. deleteByContract is
                    // called with the same key before addPassword, so older entries for that key
                    // are cleared before the new one is stored.
                    if( authMode == 1 )
                    {
                        passwordManager.deleteByContract( contract.getTitle() );
                        passwordManager.addPassword( contract.getTitle(), passwordExpireMinute, password );
                    }
                    else if( authMode == 2 )
                    {
                        // Mode 2 keys the one-time password by the value of a text contract
                        // parameter whose id comes from setup. paramId is reused here, since the
                        // email parameter id was already consumed above.
                        paramId = setup.getInt( "web.auth.contract.text.parameter", 0 );
                        if( paramId > 0 )
                        {
                            String value = contractParameterManager.getTextlikeParam( contract.getId(), paramId );
                            passwordManager.deleteByContract( value );
                            passwordManager.addPassword( value, passwordExpireMinute, password );
                        }
                        else
                        {
                            // When no parameter id is configured, only an error is logged; the
                            // method does not throw and goes on to build and send the mail.
                            getLogger().error( "Not set parameter 'web.auth.contract.text.parameter' in config!" );
                        }
                    }

                    // Fills the {contract} placeholder with the title and {hour} with the whole
                    // number of hours. Integer division drops the remainder, so 90 minutes shows
                    // as 1.
                    emailText = emailText.replaceAll( "\\{contract\\}", contract.getTitle() );
                    emailText = emailText.replaceAll( "\\{hour\\}", String.valueOf( passwordExpireMinute / 60 ) );
                    // If the link template holds ${password}, the password replaces it. Otherwise
                    // it is appended as a passwordOnce query parameter, so a template ending in
                    // "?a=1" becomes "?a=1&passwordOnce=" followed by the password.
                    emailLink = emailLink.contains( "${password}" ) ?
                            emailLink.replaceAll( "\\$\\{password\\}", password ) :
                            emailLink + "&passwordOnce=" + password;

                    // The mail goes to the address list stored on the contract, not to the email
                    // argument. The text part joins the message and the link on separate lines.
                    new MailMsg( setup )
                            .sendMessage(
                                    new MailContractPasswordReset()
                                            .setPassword( password )
                                            .setPasswordExpireMinute( passwordExpireMinute )
                                            .setEmailLink( emailLink )
                                            .setEmailText( emailText )
                                            .setContractId( contractId )
                                            .setRecipients( contractEmail )
                                            .setSubject( emailSubject )
                                            .addTextPart( "text", emailText + "\n" + emailLink )
                            );
                }
            }
        } );
    }

    /**
     * Compares email against each newline-separated entry of emailList, ignoring case, and stops
     * at the first hit. An entry matches when it equals the email or contains it wrapped in angle
     * brackets, so a line like Name <address> matches the bare address. A null on either side
     * gives false.
     */
    private boolean checkEmail( String email, String emailList )
    {
        boolean result = false;
        if( email != null && emailList != null )
        {
            StringTokenizer st = new StringTokenizer( emailList, "\n" );
            email = email.toLowerCase();
            while( st.hasMoreTokens() )
            {
                String token = st.nextToken().toLowerCase();
                result = token.equals( email ) || token.indexOf( "<" + email + ">" ) > -1;
                if( result )
                {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Проверяет одноразовый пароль и возвращает id контракта или 0 если не найден,
     * удаляет (деактивирует) пароль из БД.
     */
    @Override
    public int contractPasswordOnceCheck( String passwordOnce )
        throws BGException
    {
        // Looks up the contract title stored for the one-time password, then deletes that password
        // whether or not a contract turns up. A second call with the same value therefore finds
        // nothing. It returns 0 when no contract has that title.
        return tryReturn( () -> {
            PasswordManager passwordManager = new PasswordManager( getConnection() );

            String contractTitle = passwordManager.findContractTitle( passwordOnce );
            // The delete runs before the contract lookup, so the password is used up even when the
            // title no longer matches a contract.
            passwordManager.deleteContractTitle( passwordOnce );

            return Optional.ofNullable( getContractDao().getByTitle( contractTitle ) )
                    .map( a -> a.getId() )
                    .orElse( Integer.valueOf( 0 ) );
        } );
    }

    /**
     * Возвращает таблицу параметров договора, id параметра -> значения параметра.
     */
    @Override
    public MapHolder<Integer, EntityAttr> contractParameterMap( final int contractId, final int paramGroupId )
        throws BGException
    {

        // Loads every parameter of the group for the contract, then filters out the ones the
        // current user may not read. User ids 0 and 1 skip this filtering and see everything. A
        // null or empty map is wrapped as it is.
        return tryReturn( () -> {
            Map<Integer, EntityAttr> result = getContractDao().getContractParameters( contractId, paramGroupId );
            if( userId != 0 && userId != 1 && result != null && result.size() > 0 )
            {
                // Entries are removed through the iterator, so the key set is not changed directly
                // while it is being traversed.
                final Iterator<Integer> iter = result.keySet().iterator();
                while( iter.hasNext() )
                {
                    if( !PermissionOfRoles.checkReadContractParameter( iter.next(), userId ) )
                    {
                        iter.remove();
                    }
                }
            }
            return new MapHolder<Integer, EntityAttr>( result );
        } );
    }

    @Override
    @Deprecated
    public ContractParameterGroup contractParameterGroupGet( int id )
        throws BGException
    {
        // Reads the group from the context directory of ContractParameterGroup with directory id 0
        // and casts the item. The method is deprecated in the service interface.
        return tryReturn( () -> {
            return (ContractParameterGroup)context
                    .getDirectory( ContractParameterGroup.class, 0 )
                    .getDirectoryItem( id );
        } );
    }

    /**
     * Возвращает группы параметров договора
     */
    @Override
    @Deprecated
    public List<ContractParameterGroup> contractParameterGroupList()
        throws BGException
    {
        // Returns every item of the same directory used by contractParameterGroupGet; deprecated
        // as well.
        return tryReturn( () -> {
            return context
                    .getDirectory( ContractParameterGroup.class, 0 )
                    .directoryItems();
        } );
    }

    /**
     * Возвращает список ContractHistoryRecord
     */
    @Override
    public SearchResult<ContractHistoryRecord> searchContractHistoryRecord( Page page )
        throws BGException
    {
        // Fills a page of history records scoped to the current userId through a DAO on the
        // current connection.
        return tryReturn( () -> {
            SearchResult<ContractHistoryRecord> searchResult = new SearchResult<ContractHistoryRecord>( page );
            new ContractHistoryRecordDao( getConnection() ).searchContractHistoryRecord( searchResult, userId );
            return searchResult;
        } );
    }

    /**
     * Обновляет ContractHistoryRecord
     */
    @Override
    public void updateContractHistoryRecord( int contractId )
        throws BGException
    {
        // Stamps the current time as the last open time of this contract for the current user. It
        // is the write side of searchContractHistoryRecord.
        tryCall( () -> {
            ContractHistoryRecord contractHistoryRecord = new ContractHistoryRecord()
                    .setContractId( contractId )
                    .setUserId( userId )
                    .setLastOpen( new Date() );

            new ContractHistoryRecordDao( getConnection() ).update( contractHistoryRecord );
        } );
    }

    /**
     * Возвращает данные из хранилища {@link ru.seltevo.bgbilling.kernel.contract.config.server.bean.ContractModuleConfigDao}.
     */
    @Override
    public String contractModuleConfigGet( int contractId, int moduleId, String key )
        throws BGException
    {
        // The DAO is built per module, so the same key can hold different values for different
        // moduleIds on one contract.
        return tryReturn( () -> {
            return new ContractModuleConfigDao( getConnection(), moduleId )
                    .get( contractId, key );
        } );
    }

    /**
     * Устанавливает данные в хранилище {@link ru.seltevo.bgbilling.kernel.contract.config.server.bean.ContractModuleConfigDao}.
     * Пустое значение удаляет ключ.
     */
    @Override
    public void contractModuleConfigSet( int contractId, int moduleId, String key, String value )
        throws BGException
    {
        tryCall( () -> {
            ContractModuleConfigDao contractModuleConfigDao = new ContractModuleConfigDao( getConnection(), moduleId );
            // A blank value deletes the key instead of storing an empty string, so
            // contractModuleConfigGet afterwards sees no entry.
            if( Utils.isBlankString( value ) )
            {
                contractModuleConfigDao.delete( contractId, key );
            }
            else
            {
                contractModuleConfigDao.update( contractId, key, value );
            }
        } );
    }

    /**
     * Обновление домена договора.
     */
    @Override
    public void contractDomainUpdate( int contractId, int domainId )
        throws BGException
    {
        // Runs without tryCall. The old domain id is read before the update so the domain event
        // can carry both the old and the new value. Two events are queued for after commit: a
        // general modification and the domain change.
        int oldDomainId = getContractDao().get( contractId ).getDomainId();
        getContractDao().updateDomain( contractId, domainId );
        context.publishAfterCommit( new ContractModifiedEvent( userId, contractId ) );
        context.publishAfterCommit( new ContractDomainModifiedEvent( contractId, oldDomainId, domainId, userId ) );
    }

    /**
     * Applies contractDomainUpdate to each id on its own. A failure on one contract is logged and
     * the loop goes on with the rest. A null list does nothing.
     */
    @Override
    public void contractsDomainUpdate( List<Integer> contractIds, int domainId )
    {
        if( contractIds != null )
        {
            contractIds.forEach( contractId ->
            {
                try
                {
                    contractDomainUpdate( contractId, domainId );
                }
                catch( Exception ex )
                {
                    logError( ex );
                }
            } );
        }
    }

    @Override
    public EntityAttr contractParameterGet( int contractId, int parameterId )
        throws BGException
    {
        // User ids 0 and 1 bypass the read permission check; any other user without read rights on
        // the parameter gets BGIllegalAccessException before the DAO is called.
        if( userId != 0 && userId != 1 )
        {
            if( !PermissionOfRoles.checkReadContractParameter( parameterId, userId ) )
            {
                throw new BGIllegalAccessException( "Вы не можете просматривать данный параметр" );
            }
        }
        return getContractDao().getContractParameter( contractId, parameterId );
    }

    /**
     * Обновление договора.
     */
    @Override
    public void contractUpdate( int contractId, Contract contract )
        throws BGException
    {
        // Checks that the argument id and the id inside the bean agree before saving. Example:
        // contractId 5 with bean id 0 sets the bean id to 5 and saves; bean id 7 raises
        // BGIllegalArgumentException; a non-positive contractId or a null bean is rejected first.
        tryCall( () -> {
            if( contractId <= 0 )
            {
                throw new BGIllegalArgumentException( "contractId" );
            }

            if( contract == null )
            {
                throw new BGIllegalArgumentException( "contract" );
            }

            if( contract.getId() <= 0 )
            {
                contract.setId( contractId );
            }
            else
            {
                if( contract.getId() != contractId )
                {
                    throw new BGIllegalArgumentException( "contractId" );
                }
            }

            getContractDao().update( contract );

            // The modification event is queued with the bean id, which by this point equals
            // contractId.
            context.publishAfterCommit( new ContractModifiedEvent( userId, contract.getId() ) );
        } );
    }

    /**
     * Возвращает таблицу параметров договора по их типу,
     * id параметра -> {@link ru.seltevo.oss.kernel.entity.common.bean.EntityAttr}.
     *
     * @param parameterType тип параметра из {@link ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType}.
     */
    @Override
    public MapHolder<Integer, EntityAttr> contractParameterMapByType( int contractId, int parameterType )
        throws BGException
    {
        // Asks the ContractParameterService from the context, with this service's moduleId, for
        // all parameter attributes and keeps the ids whose type code equals parameterType. It then
        // reads each value with a separate DAO call. Here the read permission check runs for every
        // userId, and unreadable ids are skipped without an error.
        MapHolder<Integer, EntityAttr> map = new MapHolder<Integer, EntityAttr>();

        List<Integer> parametersIds = context
                .getService( ContractParameterService.class, moduleId )
                .contractParameterGroupAttrList().stream()
                .filter( a -> a.getType() == parameterType )
                .map( Id::getId )
                .toList();

        for( int parameterId : parametersIds )
        {
            if( !PermissionOfRoles.checkReadContractParameter( parameterId, userId ) )
            {
                continue;
            }
            map.getMap().put( parameterId, getContractDao().getContractParameter( contractId, parameterId ) );
        }

        return map;
    }

    @Override
    public void contractDelete( int contractId, boolean save, final String folder )
        throws BGException
    {
        // Deletes a single contract through ContractRemover. An id with no contract does nothing.
        // A contract whose superContractId is not 0 is refused. A blank folder becomes "/", and
        // any non-blank error text returned by the remover is raised as a BGMessageException.
        tryCall( () -> {
            Contract contract = getContractDao().get( contractId );
            if( contract != null )
            {
                if( contract.getSuperContractId() != 0 )
                {
                    throw new BGMessageException( "Возможно удаление только независимого договора!" );
                }
                String localFolder = folder;

                if( Utils.isBlankString( localFolder ) )
                {
                    localFolder = "/";
                }

                if( contractId < 0 )
                {
                    throw new BGIllegalArgumentException();
                }
                // The remover gets a one-element list and the save flag. It is closed by
                // try-with-resources even when an error message is thrown.
                try( ContractRemover contractRemover = new ContractRemover( getConnection(), localFolder ) )
                {
                    String error = contractRemover.removeContracts( Collections.singletonList( contractId ), save );
                    if( Utils.notBlankString( error ) )
                    {
                        throw new BGMessageException( error );
                    }
                }
            }
        } );
    }

    /**
     * Возвращает список договоров по фильтру.
     */
    @Override
    public String contractListByFilter( ContractFilters contractFilters, List<FilterEntityAttr> entityFilter,
            Holder<Page> pageHolder )
            throws BGException
    {
        // The Holder is both input and output. A missing holder or missing page falls back to page
        // 1 with 25 rows, and the page used is written back when a holder was given.
        Page page;
        if( pageHolder == null || ( page = pageHolder.value ) == null )
        {
            page = new Page( 1, 25 );
        }
        String list = getContractDao().contractListByFilter( contractFilters, entityFilter, page );
        if( pageHolder != null )
        {
            pageHolder.value = page;
        }
        return list;
    }

    @Override
    public JSONObject contractInfoGet( int contractId )
        throws BGException
    {
        // Builds two JSON sections: contract holds the main fields, object counts and note count,
        // and info holds labels, tariffs, balance, modules, scripts and plugins. Tariff, balance
        // and script data are guarded by an action lookup. Labels, modules and plugins are always
        // added.
        return tryReturn( () -> {
            // формируем json с информацией о контракте
            JSONObject contractInfo = new JSONObject();

            // основная информация о контракте
            JSONObject contractJson = new JSONObject();
            contractInfo.put( "contract", contractJson );
            addMainContractInfo( contractJson, contractId );
            addContractObjectsInfo( contractJson, contractId );
            addContractComment( contractJson, contractId );

            // данные для рабочей области
            JSONObject infoJson = new JSONObject();
            contractInfo.put( "info", infoJson );

            addContractLabelsInfoTree( infoJson, contractId );

            JSONArray tariffJson = new JSONArray();
            infoJson.put( "tariff", tariffJson );

            ModuleAction action = null;
            Map<String, String> mapRequest = new HashMap<>();

            mapRequest.put( "action", "PersonalTariffTable" );
            mapRequest.put( "module", "contract.tariff" );
            action = FindAction.find( new String[] { "0" }, mapRequest );

            // Checks are on unless the setup key is 0 or below; the default is 1.
            boolean checkPermission = Setup.getSetup().getInt( "bgsecure.check", 1 ) > 0;
            // A section is added when checks are off, when no action is found for the request map,
            // or when checkActionAllow returns null. A non-null result leaves the section out.
            if( !checkPermission || action == null || PermissionOfRoles.getInstance().checkActionAllow( mapRequest,
                                            "0", action, userId, contractId ) == null )
            {
                addPersonalContractTariffPlansInfo( tariffJson, contractId );
            }

            // The request map is cleared and refilled before each lookup, so keys from the
            // previous action do not carry over.
            mapRequest.clear();
            mapRequest.put( "action", "ContractTariffPlans" );
            mapRequest.put( "module", "contract" );
            action = FindAction.find(new String[] { "0" }, mapRequest );
            if( !checkPermission || action == null || PermissionOfRoles.getInstance().checkActionAllow( mapRequest,
                                            "0", action, userId, contractId ) == null )
            {
                addGlobalContractTariffPlansInfo( tariffJson, contractId );
            }

            mapRequest.clear();
            mapRequest.put( "action", "ContractBalanceGeneral" );
            mapRequest.put( "module", "contract" );
            action = FindAction.find( new String[] { "0" }, mapRequest );
            if( !checkPermission || action == null || PermissionOfRoles.getInstance().checkActionAllow( mapRequest,
                                            "0", action, userId, contractId ) == null )
            {
                addBalanceInfo( infoJson, contractId );
            }

            addModulesInfo( infoJson, contractId );

            mapRequest.clear();
            mapRequest.put( "action", "ContractScriptTable" );
            mapRequest.put( "module", "contract" );
            action = FindAction.find( new String[] { "0" }, mapRequest );
            if( !checkPermission || action == null || PermissionOfRoles.getInstance().checkActionAllow( mapRequest,
                                            "0", action, userId, contractId ) == null )
            {
                addScriptsInfo( infoJson, contractId );
            }

            addPluginsInfo( infoJson, contractId );
            return contractInfo;
        } );
    }

    private void addMainContractInfo( JSONObject contractJson, int contractId )
        throws BGException
    {
        // Fills the main fields of the contract. The hierarchy value depends on superContractId: 0
        // gives independent, -1 gives super with two sub-contract counts, and any other value
        // marks a sub-contract, labelled by balanceSubMode. A missing contract leaves the object
        // empty.
        tryCall( () -> {
            Contract contract = getContract( contractId );
            if( contract != null )
            {
                contractJson
                    .put( "domainId", contract.getDomainId() )
                    .put( "title", contract.getTitle() )
                    .put( "comment", contract.getComment() )
                    .put( "limit", Utils.formatBigDecimalSumm( contract.getBalanceLimit() ) )
                    .put( "mode", contract.getBalanceMode() )
                    .put( "date1", TimeUtils.formatDate( contract.getDateFrom() ) )
                    .put( "date2", TimeUtils.formatDate( contract.getDateTo() ) )
                    .put( "fc", contract.getPersonType() )
                    .put( "del", contract.isHidden() ? 1 : 0 )
                    .put( "status", StatusCache.getInstance().getStatusTitle( contract.getStatus() ) );

                if( contract.getSuperContractId() == 0 )
                {
                    contractJson.put( "hierarchy", "independent" );
                }
                else if( contract.getSuperContractId() == -1 )
                {
                    // The two counts from getSubContractModeStat are put as hierarchyDep from
                    // index 0 and hierarchyIndep from index 1.
                    int[] stat = getContractDao().getSubContractModeStat( contractId );
                    contractJson
                        .put( "hierarchy", "super" )
                        .put( "hierarchyDep", stat[0] )
                        .put( "hierarchyIndep", stat[1] );
                }
                else
                {
                    // For a sub-contract, balanceSubMode 0 maps to depend_sub and 1 to
                    // independ_sub. Any other value leaves the hierarchy key out.
                    if( contract.getBalanceSubMode() == 0 )
                    {
                        contractJson.put( "hierarchy", "depend_sub" );
                    }
                    else if( contract.getBalanceSubMode() == 1 )
                    {
                        contractJson.put( "hierarchy", "independ_sub" );
                    }
                }
            }
        } );
    }

    private void addContractObjectsInfo( JSONObject contractJson, int contractId )
        throws BGException
    {
        tryCall( () -> {
            // For each object row of the contract, the query yields true when now lies inside
            // date1..date2, with a null bound treated as open. Rows are counted as active or total
            // and written as "active/total". Example: 2 of 3 current gives "2/3", and a contract
            // with no objects gives "0/0".
            String query = "SELECT ( isNUll(date1) OR not date1>now() ) AND ( isNull(date2) OR not date2<now() ) FROM object WHERE cid=?";
            try( PreparedStatement ps = getConnection().prepareStatement( query ) )
            {
                ps.setInt( 1, contractId );
                int objectCountAll = 0;
                int objectCountActive = 0;
                try( ResultSet rs = ps.executeQuery() )
                {
                    while( rs.next() )
                    {
                        if( rs.getBoolean( 1 ) )
                        {
                            objectCountActive++;
                        }
                        objectCountAll++;
                    }
                }
                contractJson.put( "objects", objectCountActive + "/" + objectCountAll );
            }
        } );
    }

    private void addContractComment( JSONObject contractJson, int contractId )
        throws BGException
    {
        tryCall( () -> {
            // Puts only the number of notes on the contract, not their contents.
            contractJson.put( "comments", new ContractNoteDao( getConnection() ).getContractNoteCount( contractId ) );
        } );
    }

    private void addContractLabelsInfoTree( JSONObject infoJson, int contractId )
        throws BGException
    {
        // Loads the contract's label ids and the full label list, keeps only the labels the
        // contract carries, and sorts them by ContractLabelItem's natural order. The groups array
        // is put even when it stays empty.
        tryCall( () -> {
            JSONArray groupsJson = new JSONArray();
            infoJson.put( "groups", groupsJson );

            ContractLabelDao contractLabelManager = new ContractLabelDao( getConnection() );
            List<Integer> contractLabelIds = contractLabelManager.getContractLabelIds( contractId );
            List<ContractLabelItem> contractLabelItems = contractLabelManager.getContractLabelItemList( false );
            // removeIf keeps the list order of getContractLabelItemList until the sort below.
            contractLabelItems.removeIf( i -> !contractLabelIds.contains( i.getId() ) );
            Collections.sort( contractLabelItems );

            for( ContractLabelItem item : contractLabelItems )
            {
                JSONObject jsonItem = new JSONObject().put( "id", item.getId() ).put( "title", item.getTitle() );
                groupsJson.put( jsonItem );
            }
        } );
    }

    private void addPersonalContractTariffPlansInfo( JSONArray tariffPlansInfo, int contractId )
        throws BGException
    {
        // Personal tariffs valid at the current moment go into the same tariff array as the global
        // plans, which are added later. Only the personal entries get a fixed prefix on their
        // title.
        tryCall( () -> {
            for( PersonalTariff personalTariff : new PersonalTariffManager( getConnection() ).
                    getPersonalTariffList( contractId, new Date() ) )
            {
                JSONObject jsonItem = new JSONObject()
                        .put( "id", personalTariff.getId() )
                        .put( "title", "ПТ: " + personalTariff.getTitle() );
                tariffPlansInfo.put( jsonItem );
            }
        } );
    }

    private void addGlobalContractTariffPlansInfo( JSONArray tariffPlansInfo, int contractId )
        throws BGException
    {
        tryCall( () -> {
            // Selects the plans linked to the contract with emid=0 and eid=0 whose date1..date2
            // range contains the current date. A null bound counts as open.
            String query = "SELECT t2.id, title FROM contract_tariff AS t1, tariff_plan AS t2 WHERE cid=? AND tpid=t2.id AND emid=0 AND eid=0 AND ( isNull( date1 ) OR date1<=CURDATE() ) AND ( isNull( date2 ) OR date2>=CURDATE() )";
            try( PreparedStatement ps = getConnection().prepareStatement( query ) )
            {
                ps.setInt( 1, contractId );
                try( ResultSet rs = ps.executeQuery() )
                {
                    while( rs.next() )
                    {
                        JSONObject jsonItem = new JSONObject()
                                .put( "id", rs.getInt( 1 ) )
                                .put( "title", rs.getString( 2 ) );
                        tariffPlansInfo.put( jsonItem );
                    }
                }
            }
        } );
    }

    private void addBalanceInfo( JSONObject infoJson, int contractId )
        throws BGException
    {
        // Takes the balance record for the current year and month, then sums charges over the
        // month of that record as payback. summa4 is charges minus payback, and summa7 is payback
        // itself.
        tryCall( () -> {
            LocalDate now = LocalDate.now();
            int yy = now.getYear();
            int mm = now.getMonthValue();

            Connection con = getConnection();
            ContractBalance contractBalance = new BalanceDao( con ).getContractBalance( contractId, yy, mm );

            Calendar paybackFrom = new GregorianCalendar();
            // Calendar months start at 0, so the record's month value 3 becomes index 2. The range
            // runs from the first day of that month at midnight to the same point one month later.
            paybackFrom.set( contractBalance.getYear(), contractBalance.getMonth() - 1, 1, 0, 0, 0 );
            // Cloning keeps paybackFrom unchanged when the month is added to paybackTo.
            Calendar paybackTo = ( Calendar )paybackFrom.clone();
            paybackTo.add( Calendar.MONTH, 1 );

            BigDecimal payback = new ChargeDao( con ).getSum( contractId, paybackFrom.getTime(), paybackTo.getTime(), 0, 1, true );

            JSONObject balanceJson = new JSONObject()
                .put( "summa1", Utils.formatBigDecimalSumm( contractBalance.getIncomingSaldo() ) )
                .put( "summa2", Utils.formatBigDecimalSumm( contractBalance.getPayments() ) )
                .put( "summa3", Utils.formatBigDecimalSumm( contractBalance.getAccounts() ) )
                .put( "summa4",  Utils.formatBigDecimalSumm( contractBalance.getCharges().subtract( payback ) ) )
                .put( "summa5",  Utils.formatBigDecimalSumm( contractBalance.toBalanceWithoutReserves() ) )
                .put( "summa6",  Utils.formatBigDecimalSumm( contractBalance.toBalance() ) )
                .put( "summa7", Utils.formatBigDecimalSumm( payback ) )
                .put( "summa8", Utils.formatBigDecimalSumm( contractBalance.getReserve() ) )
                .put( "yy", contractBalance.getYear() )
                .put( "mm", contractBalance.getMonth() );

            infoJson.put( "balance", balanceJson );
        } );
    }

    private void addScriptsInfo( JSONObject infoJson, int contractId )
        throws BGException
    {
        tryCall( () -> {
            JSONArray scriptJson = new JSONArray();
            infoJson.put( "script", scriptJson );

            // The LEFT JOIN keeps link rows whose script is missing. For such a row, getInt on the
            // null id returns 0 and the title is null. Only links whose date range contains the
            // current date are listed.
            String query = "SELECT s.id, s.title FROM contract_script cs LEFT JOIN script s ON cs.script_id=s.id WHERE cid=? AND ( isNull( date1 ) OR date1<=CURDATE() ) AND ( isNull( date2 ) OR date2>=CURDATE() )";
            try( PreparedStatement ps = getConnection().prepareStatement( query ) )
            {
                ps.setInt( 1, contractId );
                try( ResultSet rs = ps.executeQuery() )
                {
                    while( rs.next() )
                    {
                        JSONObject jsonItem = new JSONObject()
                                .put( "id", rs.getInt( 1 ) )
                                .put( "title", rs.getString( 2 ) );
                        scriptJson.put( jsonItem );
                    }
                }
            }
        } );
    }

    private void addModulesInfo( JSONObject infoJson, int contractId )
        throws BGException
    {
        // Each module attached to the contract gives id and title. When it has an installed module
        // record, the client package is added and the status is taken from the server package's
        // Module class, created by name. If that instance is null, status is left out.
        tryCall( () -> {
            JSONArray modulesJson = new JSONArray();
            infoJson.put( "modules", modulesJson );

            Connection connection = getConnection();
            for( BGModule module : new ContractModuleManager( connection ).getContractModules( contractId ) )
            {
                JSONObject itemJson = new JSONObject();
                itemJson.put( "id", module.getId() );
                itemJson.put( "title", module.getTitle() );

                BGInstalledModule bgInstalledModule = module.getInstalledModule();
                if( bgInstalledModule != null )
                {
                    itemJson.put( "package", module.getInstalledModule().getPackageClient() );
                    String className = module.getInstalledModule().getPackageServer() + ".Module";
                    ApplicationModule moduleClass = Utils.newInstance( className, ApplicationModule.class );
                    if( moduleClass != null )
                    {
                        itemJson.put( "status", moduleClass.getStatus( connection, module.getId(), contractId ) );
                    }
                }
                modulesJson.put( itemJson );
            }
        } );
    }

    private void addPluginsInfo( JSONObject infoJson, int contractId )
        throws BGException
    {
        // For each extension at the named extension point, each treeNode element yields one entry.
        // Its key is resolved through the plugin's resources, and its class is created by
        // reflection with the no-argument constructor to compute title and value for this
        // contract. Any reflection or cast failure ends the lambda with that exception.
        tryCall( () -> {
            // данные, возвращаемые плагинами
            JSONArray pluginsJson = new JSONArray();
            infoJson.put( "plugins", pluginsJson );

            for( BGPlugInElement extension :
                    BGPluginManagerServer.getManager().getExtensions( "seltevo.billing.server.contract.action.ActionContractInfo", true ) )
            {
                Element extensionElement = extension.getElement();
                BGPluginServer plugin = ( BGPluginServer )extension.getPlugin();

                NodeList list = extensionElement.getElementsByTagName( "treeNode" );
                for( int index = 0; index < list.getLength(); index++ )
                {
                    Element treeNode = ( Element )list.item( index );
                    String key = plugin.getResourceString( treeNode.getAttribute( "key" ) );
                    String className = treeNode.getAttribute( "class" );

                    PluginTreeNodeInterface node = ( PluginTreeNodeInterface )Class.forName( className ).getConstructor().newInstance();
                    JSONObject itemJson = new JSONObject()
                            .put( "key", key )
                            .put( "title", node.getTitle( context, contractId ) )
                            .put( "value", node.getValue( context, contractId ) );
                    pluginsJson.put( itemJson );
                }
            }
        } );
    }

    @Override
    public JSONObject contractTitleAndCommentGet( int contractId )
        throws BGException
    {
        // Runs without a wrapper. A non-positive id or a missing contract gives an empty JSON
        // object rather than an error.
        JSONObject json = new JSONObject();
        if( contractId > 0 )
        {
            Contract contract = getContract( contractId );
            if( contract != null )
            {
                json.put( "title", contract.getTitle() );
                json.put( "comment", contract.getComment() );
            }
        }
        return json;
    }

    @Override
    public void contractTitleAndCommentUpdate( int contractId, String title, String comment, int patternId )
        throws BGException
    {
        // Does nothing when contractId is not positive. A non-blank title is trimmed and checked
        // for duplicates with this contract excluded. The old title is then dropped from the
        // last-titles list, and null title or comment leave those fields as they are. A patternId
        // below 0 keeps the current pattern.
        tryCall( () -> {
            if( contractId > 0 )
            {
                Connection con = getConnection();
                try( ContractDao contractDao = new ContractDao( con, userId ) )
                {
                    if( Utils.notBlankString( title ) &&
                        new ContractPatternDao( con ).isContractTitleDuplicated( title.trim(), false, contractId ) )
                    {
                        throw new BGMessageException( "Договор уже существует!" );
                    }

                    Contract contract = contractDao.get( contractId );
                    // The old title is dropped even when the title is not being changed.
                    ContractPatternDao.removeContractTitleFromLastTitles( contract.getTitle() );

                    if( title != null )
                    {
                        contract.setTitle( title.trim() );
                    }
                    if( comment != null )
                    {
                        contract.setComment( comment.trim() );
                    }
                    if( patternId > -1 )
                    {
                        contract.setCommentPatternId( patternId );
                    }
                    contractDao.update( contract );
                }

                // The event is queued after the nested DAO has been closed and only on the
                // positive-id path.
                context.publishAfterCommit( new ContractModifiedEvent( userId, contractId ) );
            }
        } );
    }

    @Override
    public JSONObject contractCommentPatternList( int contractId )
        throws BGException
    {
        // Returns the contract's current pattern id, when the contract exists, together with all
        // patterns. The list always starts with an entry of id 0 that stands for no pattern, so
        // the client can offer it alongside real patterns.
        return tryReturn( () -> {
            JSONObject json = new JSONObject();
            if( contractId > 0 )
            {
                Contract contract = getContract( contractId );
                if( contract != null )
                {
                    json.put( "contractPatternId", contract.getCommentPatternId() );
                }
            }

            JSONObject withoutPattern = new JSONObject()
                    .put( "id", 0 )
                    .put( "title", "Без шаблона" );

            JSONArray patterns = new JSONArray().put( withoutPattern );

            for( IdTitle idTitle : new ContractCommentPatternDao( getConnection() ).getContractCommentPatternList() )
            {
                JSONObject item = new JSONObject().put( "id", idTitle.getId() ).put( "title", idTitle.getTitle() );
                patterns.put( item );
            }
            json.put( "patterns", patterns );

            return json;
        } );
    }

    @Override
    public String contractCommentPatternValue( int contractId, int patternId )
        throws BGException
    {
        // Returns an empty string unless both ids are positive; otherwise the DAO turns the
        // pattern into comment text for that contract.
        return tryReturn( () -> {
            return patternId > 0 && contractId > 0 ?
                    new ContractCommentPatternDao( getConnection() )
                            .transformValueToComment( patternId, contractId ) :
                    "";
        } );
    }

    @Override
    public List<ContractCard> contractCardList( int contractId )
        throws BGException
    {
        // Reads setup keys contractcard.1, contractcard.2 and onward until the first missing one.
        // Each value is split into at most three ":" parts, with part 1 as title and the key index
        // as id. GetContractCardsListEvent is then requested with the same list before it is
        // returned.
        List<ContractCard> cards = new ArrayList<>();

        String card = "";
        Contract contract = null;
        if( contractId > 0 )
        {
            contract = getContract( contractId );
        }
        Setup setup = Setup.getSetup();
        // The loop ends at the first missing key. Example: keys 1, 2 and 4 present and 3 absent
        // means key 4 is never read.
        for( int i = 1; card != null; i++ )
        {
            card = setup.get( "contractcard." + i, null );
            if( card != null )
            {
                String[] arr = card.split( ":", 3 );
                // A card needs at least two parts. Without a contract, or without a third part, it
                // is always shown. Otherwise it is shown only when the contract's groups AND the
                // mask from Utils.enumToMask of part 2 is non-zero.
                if( arr.length > 1 && ( contract == null || arr.length <= 2
                        || ( ( contract.getGroups() & Utils.enumToMask( arr[2] ) ) != 0 ) ) )
                {
                    cards.add( new ContractCard().setId( String.valueOf( i ) ).setTitle( arr[1] ) );
                }
            }
        }

        // события для формирования карточек
        EventProcessor.getInstance().request( new GetContractCardsListEvent( userId, contractId, cards ) );

        return cards;
    }

    @Override
    public void contractParameterUpdate( final int contractId, final EntityAttr entityAttr )
        throws BGException
    {
        // Argument checks run before tryCall. An entity id of 0 on the attribute is accepted and
        // then overwritten with contractId, while any other mismatching id is rejected.
        if( contractId <= 0 )
        {
            throw new BGIllegalArgumentException( "contractId=" + contractId );
        }

        if( entityAttr == null )
        {
            throw new BGIllegalArgumentException( "entityAttr==null" );
        }

        if( entityAttr.getEntityId() != 0 && contractId != entityAttr.getEntityId() )
        {
            throw new BGIllegalArgumentException( "entityAttr.entityId" );
        }

        tryCall( () -> {
            entityAttr.setEntityId( contractId );

            // The DAO check runs before any events, so their handlers see an attribute already
            // bound to the contract.
            getContractDao().checkContractParameter( entityAttr );

            // For a list attribute with a positive value, the title is filled from the list
            // directory of that parameter. It is set only when the directory returns an item whose
            // id equals the value.
            if( entityAttr instanceof EntityAttrList
                    && ( ( EntityAttrList )entityAttr ).getValue() > 0 )
            {
                EntityAttrList a = ( EntityAttrList )entityAttr;
                ContractParameterListItem item = context
                        .getDirectory( ContractParameterListItem.class, a.getEntitySpecAttrId() )
                        .getDirectoryItem( a.getValue() );
                if( item != null && item.getId() == a.getValue() )
                {
                    a.setTitle( item.getTitle() );
                }
            }

            // Text values pass through a synchronous validation event first. A non-blank error
            // stops the update before anything is written.
            if( entityAttr instanceof EntityAttrText )
            {
                ValidateTextParamEvent event = new ValidateTextParamEvent( contractId, ( ( EntityAttrText )entityAttr ).getValue() );
                event = EventProcessor.getInstance().request( event );
                if( Utils.notBlankString( event.getError() ) )
                {
                    throw new BGMessageException( "Ошибка валидации: " + event.getError() );
                }
            }

            // Every attribute type then goes through the before-change event, whose handlers can
            // cancel the write by setting an error.
            ContractParamBeforeChangeEvent checkEvent = new ContractParamBeforeChangeEvent(
                    userId, contractId, entityAttr.getEntitySpecAttrId(), entityAttr );
            checkEvent = EventProcessor.getInstance().request( checkEvent );
            if( Utils.notBlankString( checkEvent.getError() ) )
            {
                throw new BGMessageException( checkEvent.getError() );
            }

            if( entityAttr instanceof EntityAttrAddress )
            {
                EntityAttrAddress entityAttrAddress = ( EntityAttrAddress )entityAttr;
                // An address with houseId -1 removes the stored parameter instead of saving it;
                // any other house id is saved normally.
                if( entityAttrAddress.getHouseId() == -1 )
                {
                    // clear attribute
                    getContractDao().deleteContractParameter( contractId, entityAttr.getEntitySpecAttrId() );
                }
                else
                {
                    getContractDao().updateContractParameter( contractId, entityAttr );
                }
            }
            else
            {
                getContractDao().updateContractParameter( contractId, entityAttr );
            }

            // After the write, three events are queued in this order: comment update, parameter
            // change with the attribute, then general contract modification.
            context.publishAfterCommit( new ContractCommentUpdateEvent( userId, contractId ) );
            context.publishAfterCommit( new ContractParamChangedEvent( userId, contractId, entityAttr.getEntitySpecAttrId(), entityAttr ) );
            context.publishAfterCommit( new ContractModifiedEvent( userId, contractId ) );
        } );
    }

    @Override
    public void contractParameterTextUpdate( int contractId, EntityAttrText parameter )
        throws BGException
    {
        // This and the other typed update methods exist for the service interface and hand the
        // attribute unchanged to contractParameterUpdate. Only the address variant does extra work
        // first.
        contractParameterUpdate( contractId, parameter );
    }

    @Override
    public void contractParameterDateUpdate( int contractId, EntityAttrDate parameter )
        throws BGException
    {
        contractParameterUpdate( contractId, parameter );
    }

    @Override
    public void contractParameterBooleanUpdate( int contractId, EntityAttrBoolean parameter )
        throws BGException
    {
        contractParameterUpdate( contractId, parameter );
    }

    @Override
    public void contractParameterPhoneUpdate( int contractId, EntityAttrPhone parameter )
        throws BGException
    {
        contractParameterUpdate( contractId, parameter );
    }

    @Override
    public void contractParameterListUpdate( int contractId, EntityAttrList parameter )
        throws BGException
    {
        contractParameterUpdate( contractId, parameter );
    }

    @Override
    public void contractParameterIntUpdate( int contractId, EntityAttrInt parameter )
        throws BGException
    {
        contractParameterUpdate( contractId, parameter );
    }

    @Override
    public void contractParameterAddressUpdate( int contractId, EntityAttrAddress parameter )
        throws BGException
    {
        // When an address has a positive house id but no title, the title is built through
        // AddressService. The format whose key equals formatKey is chosen, with a blank or null
        // key meaning "0". If no format matches, the title stays null, and if several match the
        // last one wins.
        tryCall( () -> {
            if( parameter != null
                    && parameter.getHouseId() > 0
                    && parameter.getTitle() == null )
            {
                String key = Optional.ofNullable( parameter.getFormatKey() ).filter( a -> !a.isBlank() ).orElse( "0" );

                context.getService( AddressService.class, 0 )
                        .addressFormat( parameter, EntityType.CONTRACT_PARAMETER ).stream()
                        .filter( a -> a.getKey().equals( key ) )
                        .forEach( a -> {
                            parameter.setTitle( a.getValue() );
                            parameter.setFormatKey( a.getKey() );
                        } );
            }

            // Both the formatted and the unformatted case end here, so a null parameter is
            // rejected by contractParameterUpdate.
            contractParameterUpdate( contractId, parameter );
        } );
    }

    @Override
    public void contractParameterEmailUpdate( int contractId, EntityAttrEmail parameter )
        throws BGException
    {
        contractParameterUpdate( contractId, parameter );
    }

    @Override
    public void contractParameterContractUpdate( int contractId, EntityAttrContract parameter )
        throws BGException
    {
        contractParameterUpdate( contractId, parameter );
    }

    @Override
    public void contractParameterMultiListUpdate( int contractId, EntityAttrMultiList parameter )
        throws BGException
    {
        contractParameterUpdate( contractId, parameter );
    }

    /**
     * Возвращает параметры конфигурации для указанного класса.
     */
    @Override
    public List<ConfigParameter> configParameterList( String className )
        throws BGException
    {
        // An empty class name returns an empty list at once. Otherwise the class is loaded through
        // DynamicClassManager, built with its no-argument constructor, and its configParameterList
        // method is called reflectively. Any exception in those steps leaves the list empty.
        if( Utils.isEmptyString( className ) )
        {
            return Collections.emptyList();
        }

        return tryReturn( () -> {
            List<ConfigParameter> configParameters = new ArrayList<>();
            try
            {
                Class<?> clazz = DynamicClassManager.getInstance().loadClass( className );
                Method method = clazz.getMethod( "configParameterList" );
                Object object = clazz.getConstructor().newInstance();
                // addAll is the last step in the try block, so the list is either the full
                // reflected result or empty, never partial.
                configParameters.addAll( ( List<ConfigParameter> )method.invoke( object ) );
            }
            catch( Exception e )
            {
            }
            return configParameters;
        } );
    }

    @Override
    public ContractPattern contractPatternGet( int patternId )
            throws BGException
    {
        // Runs without a wrapper, on a new pattern DAO for each call.
        return new ContractPatternDao( getConnection() ).getPattern( patternId );
    }

    @Override
    public void contractPatternDelete( int patternId )
        throws BGException
    {
        tryCall( () -> {
            new ContractPatternDao( getConnection() ).delete( patternId );
        } );
    }

    @Override
    public List<ContractParameterHistoryData> contractParameterHistoryList( int contractId, int parameterId, int parameterType )
        throws BGException
    {
        // Maps each history record to who, when and value. When the user cannot read the
        // parameter, every value is replaced by a hidden marker. Otherwise a null value becomes a
        // deleted marker.
        return tryReturn( () -> {
            return new ContractParameterManager( getConnection() )
                    .getParameterHistory( contractId, parameterId ).stream()
                    .map( a -> new ContractParameterHistoryData()
                            .setWho( a.getUser() )
                            .setWhen( TimeUtils.convertDateToLocalDateTime( a.getDate() ) )
                            .setValue( PermissionOfRoles.checkReadContractParameter( parameterId, userId ) ?
                                    a.getValue() == null ? "УДАЛЕНО" : a.getValue() :
                                    "<СКРЫТО>" ) )
                    .toList();
        } );
    }

    @Override
    public int contractCreate( ContractCreateData data )
        throws BGException
    {
        // Creates a contract from a pattern. The super contract and duplicate title are checked,
        // the pattern handler validates, the contract is created, chosen parameters are copied
        // from the super contract and the given ones applied, the comment is rebuilt, the
        // transaction is committed and the creation event is requested. It returns the new id.
        return tryReturn( () -> {
            // A negative pattern id is rejected; 0 passes.
            if( data.getPatternId() < 0 )
            {
                throw new BGIllegalArgumentException();
            }

            try( ContractDao contractDao = new ContractDao( getConnection(), userId ) )
            {
                ContractPatternDao contractPatternDao = new ContractPatternDao( getConnection() );
                // Only a positive super id triggers these checks. A sub-contract cannot act as a
                // super contract, and handlers of ContractAddingSubEvent can cancel the creation
                // by setting an error.
                if( data.getContractSuperId() > 0 )
                {
                    // проверка суперконтракта
                    Contract superContract = contractDao.get( data.getContractSuperId() );
                    if( superContract.isSub() )
                    {
                        throw new BGMessageException( "В качестве супердоговора не может выступать субдоговор!" );
                    }
                    // проверка через event
                    ContractAddingSubEvent event = new ContractAddingSubEvent( userId, superContract, null );
                    EventProcessor.getInstance().request( event );
                    if( Utils.notBlankString( event.getError() ) )
                    {
                        // если от обработчика получили ошибку, генерируем исключение и выходим
                        throw new BGMessageException( "Ошибка добавления субдоговора: " + event.getError() );
                    }
                }

                // определяем пароль
                data.setPassword( PswdGen.generatePassword( Setup.getSetup() ) );

                // проверка уникальности названия договора
                if( Utils.notBlankString( data.getTitle() ) )
                {
                    // A non-blank title must not be in use; the check is called with -1 as the id
                    // to exclude.
                    if( !contractDao.checkContractTitleOnDublication( data.getTitle(), -1 ) )
                    {
                        throw new BGMessageException( "Договор уже существует!" );
                    }
                }

                // валидация данных
                ContractPattern contractPattern = contractPatternDao.getPattern( data.getPatternId() );
                // When the pattern names a handler class, parameters and then tariffs are
                // validated. Any exception from creating or calling the handler becomes a
                // BGMessageException that keeps only its message.
                if( contractPattern != null && Utils.notBlankString( contractPattern.getMasterHandlerClass() ) )
                {
                    try
                    {
                        PatternContractMasterHandler handler = DynamicClassManager.getInstance()
                                .newInstance( PatternContractMasterHandler.class, contractPattern.getMasterHandlerClass() );
                        handler.validateContractParameters( data );
                        handler.validateTariffs( data );
                    }
                    catch( Exception ex )
                    {
                        throw new BGMessageException( ex.getMessage() );
                    }
                }

                // The contract row is created from the pattern, and its id is used for all the
                // steps below.
                Contract cont = contractDao.createFromPattern( data, true );

                // если не пустой набор параметров, копируем их в новый договор
                if( data.getCopyParameterIds() != null && !data.getCopyParameterIds().isEmpty() )
                {
                    // Selects rows of the super contract with the chosen parameter ids, and
                    // valuesPairs rewrites cid to the new contract id so the copies belong to it.
                    String where = "cid=" + data.getContractSuperId() + " AND pid IN (" + Utils.toString( data.getCopyParameterIds() ) + ")";
                    Map<String, ColumnValue> valuesPairs = new HashMap<>();
                    valuesPairs.put( "cid", new ColumnValue( true, cont.getId()) );
                    // копируем выбранные параметры договора
                    try( ContractParameterManager contractParameterManager = new ContractParameterManager( getConnection() ) )
                    {
                        contractParameterManager.copyContractParams( where, valuesPairs );
                    }
                }

                // устанавливаем параметры из data
                if( data.getContractParameters() != null )
                {
                    // Each supplied parameter goes through the full contractParameterUpdate, with
                    // its validation and events. A failing parameter is logged and skipped so
                    // creation still finishes, and null entries are ignored.
                    data.getContractParameters().forEach( a -> {
                        try {
                                if ( a != null) {
                                contractParameterUpdate( cont.getId(), a );
                            }
                        }
                        catch( Exception ex ) {
                            logError( ex );
                        }
                    } );
                }

                // пересоздаем комментарий
                contractDao.updateContractComment( cont.getId() );

                // When auto-commit is off, the transaction is committed here, before the creation
                // event is requested.
                if( !getConnection().getAutoCommit() )
                {
                    getConnection().commit();
                }

                // The creation event is requested synchronously with the new contract, the user
                // and the pattern id.
                EventProcessor.getInstance().request( new ContractCreatedEvent( cont, userId, data.getPatternId() ) );

                return cont.getId();
            }
        } );
    }

    @Override
    public void contractCreateValidateParameters( ContractCreateData contractCreateData )
            throws BGException
    {
        // Runs only the handler's parameter validation, with the same message wrapping as in
        // contractCreate. A pattern without a handler class passes with no checks.
        ContractPatternDao contractPatternDao = new ContractPatternDao( getConnection() );
        ContractPattern contractPattern = contractPatternDao.getPattern( contractCreateData.getPatternId() );
        if( contractPattern != null && Utils.notBlankString( contractPattern.getMasterHandlerClass() ) )
        {
            try
            {
                DynamicClassManager.getInstance()
                        .newInstance( PatternContractMasterHandler.class, contractPattern.getMasterHandlerClass() )
                        .validateContractParameters( contractCreateData );
            }
            catch( Exception ex )
            {
                throw new BGMessageException( ex.getMessage() );
            }
        }
    }

    @Override
    public void contractCreateValidateTariffs( ContractCreateData contractCreateData )
            throws BGException
    {
        // Runs only the handler's tariff validation. Unlike contractCreateValidateParameters,
        // exceptions from the handler are not rewrapped here.
        try( ContractDao contractDao = new ContractDao( getConnection(), userId ) )
        {
            ContractPatternDao contractPatternDao = new ContractPatternDao( getConnection() );
            ContractPattern contractPattern = contractPatternDao.getPattern( contractCreateData.getPatternId() );
            if( contractPattern != null && Utils.notBlankString( contractPattern.getMasterHandlerClass() ) )
            {
                    DynamicClassManager.getInstance()
                            .newInstance( PatternContractMasterHandler.class, contractPattern.getMasterHandlerClass())
                            .validateTariffs( contractCreateData );
            }
        }
    }

    @Override
    public void contractModuleAdd( int contractId, List<Integer> moduleIds )
        throws BGException
    {
        // Ids of 0 or below are skipped. For each attached module, a modification event is queued
        // for after commit and ContractModifiedModuleEvent with ADDED is requested right away.
        tryCall( () -> {
            ContractModuleManager manager = new ContractModuleManager( getConnection() );
            for( int moduleId : moduleIds )
            {
                if( moduleId > 0 )
                {
                    manager.addContractModule( contractId, moduleId );
                    context.publishAfterCommit( new ContractModifiedEvent( userId, contractId ) );
                    EventProcessor.getInstance().request( new ContractModifiedModuleEvent(
                            moduleId,
                            contractId,
                            userId,
                            ContractModifiedModuleEvent.ModifiedModuleType.ADDED ) );
                }
            }
        } );
    }

    @Override
    public void contractModuleDelete( int contractId, List<Integer> moduleIds )
        throws BGException
    {
        // Unlike contractModuleAdd, every id in the list is processed without a positivity check,
        // and each one requests ContractModifiedModuleEvent with REMOVED.
        tryCall( () -> {
            ContractModuleManager manager = new ContractModuleManager( getConnection() );
            for( int moduleId : moduleIds )
            {
                manager.deleteContractModule( contractId, moduleId );
                context.publishAfterCommit( new ContractModifiedEvent( userId, contractId ) );
                EventProcessor.getInstance().request( new ContractModifiedModuleEvent( moduleId, contractId, userId,
                        ContractModifiedModuleEvent.ModifiedModuleType.REMOVED ) );
            }
        } );
    }

    @Override
    public void contractDateToUpdate( int contractId, Date dateTo )
        throws BGException
    {
        // Sets the end date through closeContract, passing this service's moduleId and the current
        // user, on a DAO closed at the end of the block.
        try( ContractDao contractDao = new ContractDao( getConnection(), userId ) )
        {
            contractDao.closeContract( contractId, moduleId, userId, dateTo );
        }
    }

    /**
     * Устанавливает для основного договора группу параметров.
     *
     * @param contractId id основного договора.
     * @param paramGroupId id устанавливаемой группы параметров.
     */
    @Override
    public void contractParameterGroupSet( int contractId, int paramGroupId )
        throws BGException
    {
        // Reads the contract, sets the new parameter group on the bean and saves the whole
        // contract through a DAO opened for this call.
        tryCall( () -> {
            try( ContractDao contractDao = new ContractDao( getConnection(), userId ) )
            {
                contractDao.update( contractDao.get( contractId ).setParamGroupId(paramGroupId) );
            }
        } );
    }

    @Override
    public List<IdTitleValue> contractParameterList( int contractId )
        throws BGException
    {
        // Lists the parameters of the contract's parameter group with their current values. A
        // missing contract gives an empty list.
        return tryReturn( () -> {
            // найдем все параметры группы, к которой принадлежит договор
            ContractParameterManager parameterManager = new ContractParameterManager( getConnection() );
            try( ContractParameterGroupAttrDao groupAttrDao = new ContractParameterGroupAttrDao( getConnection() ) )
            {
                Contract contract = getContract( contractId );
                if( contract != null )
                {
                    List<ContractParameterGroupAttr> attrs = groupAttrDao.list(contract.getParamGroupId() );
                    List<Integer> parameterIds = Utils.toIdList( attrs );

                    // Values are fetched in one call for every parameter id of the group. A
                    // parameter with no stored value gets a null value in its IdTitleValue.
                    Map<Integer, String> parameterValueMap = parameterManager.getValuesForPids( parameterIds, contractId );
                    return attrs.stream()
                            // параметры типа «обслуживающее лицо» не учитываем
                            .filter( a -> a.getType() != EntitySpecAttrType.SERVICING_PERSON.getCode() )
                            .map( a -> new IdTitleValue( a.getId(), a.getTitle(), parameterValueMap.get( a.getId() ) ) )
                            .toList();
                }
            }
            return Collections.emptyList();
        } );
    }

    @Override
    public SearchResult<ContractPasswordLogItem> contractPasswordLogs( int contractId, String[] sort, Page page )
        throws BGException
    {
        return tryReturn( () -> {
            // The sort array goes into the SearchResult together with the page, and the DAO fills
            // it with log items of the contract.
            SearchResult<ContractPasswordLogItem> searchResult = new SearchResult<ContractPasswordLogItem>( page, sort );
            new ContractPasswordLogDao( getConnection() ).searchContractPasswordLogItemByContractId( searchResult, contractId );
            return searchResult;
        } );
    }

    /**
     * Устанавливает тип договора.
     */
    @Override
    public void contractModeUpdate( int contractId, ContractMode contractMode )
        throws BGException
    {
        // Updates the mode through a DAO opened for this call; no event is queued here, unlike
        // contractUpdate.
        try( ContractDao contractDao = new ContractDao( getConnection(), userId ) )
        {
            contractDao.updateMode( contractId, contractMode );
        }
    }

    /**
     * Устанавливает тип лица.
     */
    @Override
    public void contractFaceUpdate( int contractId, ContractFace contractFace )
        throws BGException
    {
        // Same pattern as contractModeUpdate, but for the face type.
        try( ContractDao contractDao = new ContractDao( getConnection(), userId ) )
        {
            contractDao.updateFace( contractId, contractFace );
        }
    }

    /**
     * Копирует выбранные параметры из одного договора в другой.
     * Если в параметре mode указано значение "replace", тогда параметры просто заменяются.
     * В противном случае параметры, которые уже имеют значение, не перезаписываются.
     */
    @Override
    public void contractParametersCopy( int fromContractId, int toContractId, List<Integer> parameterIds, String mode )
        throws BGException
    {
        // Copies parameters of eight attribute types one by one, then multi-list values
        // separately, and finally rebuilds the target's comment. Each parameter also needs write
        // permission for the current user; without it the parameter is skipped silently. The mode
        // comparison is exact, so null or any other text means the keep-existing behaviour.
        tryCall( () -> {
            final String MODE_REPLACE = "replace";

            // This DAO is created with user id 0 rather than the current user, while permission
            // checks below still use userId.
            try( ContractDao contractDao = new ContractDao( getConnection(), 0 );
                 ContractParameterManager parameterManager = new ContractParameterManager( getConnection() ) )
            {
                Map<Integer, EntityAttr> toParamMap = null;
                Map<Integer, MultiListParamValues> multiListParamMap = null;
                // Only the keep-existing mode loads the target's current values. In replace mode
                // both maps stay null and are never read, because the replace check comes first in
                // each condition.
                if( !MODE_REPLACE.equals( mode ) )
                {
                    toParamMap = contractDao.getContractParameters( toContractId, new HashSet<>( parameterIds ) );
                    multiListParamMap = parameterManager.getMultiListParamValueMap( toContractId, new HashSet<>( parameterIds ) );
                }

                Map<Integer, EntityAttr> fromParamMap = contractDao.getContractParameters( fromContractId, new HashSet<>( parameterIds ) );
                for( Map.Entry<Integer, EntityAttr> entry : fromParamMap.entrySet() )
                {
                    // Example in keep-existing mode: the target already has parameter 7, so it is
                    // skipped; parameter 8 is absent there, so it is copied.
                    boolean update = MODE_REPLACE.equals( mode ) || !toParamMap.containsKey( entry.getKey() );
                    if( update && entry.getValue() instanceof EntityAttrText attrText )
                    {
                        if( PermissionOfRoles.checkWriteContractParameter( entry.getKey(), userId ) )
                        {
                            // Each copy is a new attribute bound to toContractId, so the source
                            // contract id does not travel with the value.
                            contractDao.updateContractParameter(
                                toContractId,
                                new EntityAttrText( toContractId, entry.getKey(), attrText.getValue() ) );
                        }
                    }
                    else if( update && entry.getValue() instanceof EntityAttrPhone attrPhone )
                    {
                        if( PermissionOfRoles.checkWriteContractParameter( entry.getKey(), userId ) )
                        {
                            EntityAttrPhone entityAttrPhone = new EntityAttrPhone( toContractId, entry.getKey() );
                            entityAttrPhone.setContactList( attrPhone.getContactList() );
                            contractDao.updateContractParameter( toContractId, entityAttrPhone );
                        }
                    }
                    else if( update && entry.getValue() instanceof EntityAttrEmail attrEmail )
                    {
                        if( PermissionOfRoles.checkWriteContractParameter( entry.getKey(), userId ) )
                        {
                            EntityAttrEmail entityAttrEmail = new EntityAttrEmail( toContractId, entry.getKey() );
                            entityAttrEmail.setContactList( attrEmail.getContactList() );
                            contractDao.updateContractParameter( toContractId, entityAttrEmail );
                        }
                    }
                    else if( update && entry.getValue() instanceof EntityAttrDate attrDate )
                    {
                        if( PermissionOfRoles.checkWriteContractParameter( entry.getKey(), userId ) )
                        {
                            contractDao.updateContractParameter(
                                    toContractId,
                                    new EntityAttrDate( toContractId, entry.getKey(), attrDate.getValue() ) );
                        }
                    }
                    else if( update && entry.getValue() instanceof EntityAttrBoolean attrBoolean )
                    {
                        if( PermissionOfRoles.checkWriteContractParameter( entry.getKey(), userId ) )
                        {
                            contractDao.updateContractParameter(
                                    toContractId,
                                    new EntityAttrBoolean( toContractId, entry.getKey(), attrBoolean.getValue() ) );
                        }
                    }
                    else if( update && entry.getValue() instanceof EntityAttrList attrList )
                    {
                        if( PermissionOfRoles.checkWriteContractParameter( entry.getKey(), userId ) )
                        {
                            contractDao.updateContractParameter(
                                    toContractId,
                                    new EntityAttrList( toContractId, entry.getKey(), attrList.getValue(), attrList.getTitle() ) );
                        }
                    }
                    else if( update && entry.getValue() instanceof EntityAttrAddress attrAddress )
                    {
                        if( PermissionOfRoles.checkWriteContractParameter( entry.getKey(), userId ) )
                        {
                            // Every address field, including format key and title, is carried
                            // over, so the target shows the same text without reformatting.
                            EntityAttrAddress entityAttrAddress = new EntityAttrAddress( toContractId, entry.getKey() )
                                    .setHouseId( attrAddress.getHouseId() )
                                    .setPod( attrAddress.getPod() )
                                    .setFloor( attrAddress.getFloor() )
                                    .setFlat( attrAddress.getFlat() )
                                    .setRoom( attrAddress.getRoom() )
                                    .setComment( attrAddress.getComment() )
                                    .setFormatKey( attrAddress.getFormatKey() )
                                    .setTitle( attrAddress.getTitle() );
                            contractDao.updateContractParameter( toContractId, entityAttrAddress );
                        }
                    }
                    else if( update && entry.getValue() instanceof EntityAttrContract attrContract )
                    {
                        if( PermissionOfRoles.checkWriteContractParameter( entry.getKey(), userId ) )
                        {
                            contractDao.updateContractParameter(
                                    toContractId,
                                    new EntityAttrContract( toContractId, entry.getKey(), attrContract.getValue(), attrContract.getTitle() ) );
                        }
                    }
                }

                // Multi-list values are read in a separate map from the source and written with
                // their items. The same replace or absent rule decides whether each one is copied.
                for( Map.Entry<Integer, MultiListParamValues> entry : parameterManager.getMultiListParamValueMap( fromContractId, new HashSet<>( parameterIds ) ).entrySet() )
                {
                    if( MODE_REPLACE.equals( mode ) || !multiListParamMap.containsKey( entry.getKey() ) )
                    {
                        if( PermissionOfRoles.checkWriteContractParameter( entry.getKey(), userId ) )
                        {
                            parameterManager.updateMultiListParameterAndItems( toContractId, entry.getKey(), entry.getValue(), userId );
                        }
                    }
                }
                // The target comment is rebuilt once, after all copies.
                contractDao.updateContractComment( toContractId );
            }
        } );
    }

    /**
     * Creates the shared DAO on first call with the current connection and userId, stores it in
     * the field and returns the same instance afterwards. The assignment inside orElseGet is what
     * fills the cache.
     */
    private ContractDao getContractDao()
    {
        return Optional.ofNullable( contractDao )
                .orElseGet( () -> contractDao = new ContractDao( getConnection(), userId ) );
    }
}
