/*
 * Exposes tariff plans, tariff groups, tariff variables with their values, and tariff labels as a
 * web service. Plan and group reads and writes go through the container's directories obtained
 * from context. Filtered plan queries, variables, values and labels go through DAOs or a label
 * manager built on getConnection(). Each change to a tariff variable or to one of its values
 * publishes a TariffVarModifiedEvent after the database call returns. The value DAO is created
 * once in init() and shared, so init() must run before any value method, and variable deletion
 * uses it to remove values before the variable itself.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.service;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelItem;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlanSearchParameters;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarType;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarValue;
import ru.seltevo.bgbilling.kernel.tariff.common.event.TariffVarModifiedEvent;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffLabelManager;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanDao;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffVarDao;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffVarValueDao;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Under JAX-WS the operations published are those declared by the TariffService interface named
 * here.
 */
@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService" )
public class TariffServiceImpl
    extends AbstractService
    implements TariffService
{
    /**
     * Created in init() on the connection of the call the service is created for, and shared by
     * its methods, unlike the other DAOs, which each method opens.
     */
    private TariffVarValueDao tariffVarValueDao;

    @PostConstruct
    private void init()
    {
        tariffVarValueDao = new TariffVarValueDao( getConnection() );
    }

    @Override
    public SearchResult<TariffPlan> searchTariffPlans( TariffPlanSearchParameters searchParameters, String[] sort, Page page ) throws BGException
    {
        // The result object carries the paging and sort settings in, and the DAO fills the same
        // object in place, which is then returned.
        SearchResult<TariffPlan> searchResult = new SearchResult<>( page, sort );
        // Try-with-resources closes the DAO even when the search throws.
        try( TariffPlanDao tariffPlanDao = new TariffPlanDao( getConnection() ) )
        {
            tariffPlanDao.searchTariffPlans( searchResult, searchParameters );
        }
        return searchResult;
    }

    @Override
    public List<TariffPlan> tariffPlanList( List<Integer> contractLabelIds, Integer personType, String title ) throws BGException
    {
        return tryReturn( () ->
        {
            // если заданы параметры фильтра то выюорку в базе синхронизировать вместо получения из справочника tariff_plan
            if( ( contractLabelIds != null && !contractLabelIds.isEmpty())
                    || (personType != null && personType >= 0)
                    || !Utils.isEmptyString( title ) )
            {
                // Any one filter sends the query to the database. A non-empty label list, a person
                // type of 0 or more, or a non-empty title is enough. For example, labelIds empty,
                // personType null and title empty all fail the test and fall through to the
                // directory.
                try( TariffPlanDao tariffPlanDao = new TariffPlanDao( getConnection() ) )
                {
                    // A null person type is passed as -1, the same negative value the condition
                    // above treats as no filter.
                    return tariffPlanDao.getTariffPlanList( 0, contractLabelIds, personType != null ? personType : -1, title );
                }
            }
            // With no filter set, the full plan list comes from the TariffPlan directory instead
            // of a database query.
            return context.newDirectory( TariffPlan.class, 0 ).directoryItems();
        } );
    }

    @Override
    public List<IdTitle> tariffPlanTitles() throws BGException
    {
        return tryReturn( () -> context.getDirectory( TariffPlan.class, 0 ).directoryItems().stream().map( IdTitle::toIdTitle ).toList() );
    }

    @Override
    public List<IdTitle> tariffPlanTitlesByIds(List<Integer> tariffIds ) throws BGException
    {
        // Keeps only plans whose id is in tariffIds. Output order follows the directory, not
        // tariffIds, and requested ids the directory lacks are left out.
        return tryReturn( () -> context.getDirectory( TariffPlan.class, 0 ).directoryItems().stream()
                .filter( tariffPlan -> tariffIds.contains(tariffPlan.getId())).map( IdTitle::toIdTitle ).toList() );
    }

    @Override
    public TariffPlan tariffPlanGet( int id ) throws BGException
    {
        return tryReturn( () -> context.getDirectory( TariffPlan.class, 0 ).getDirectoryItem( id ) );
    }

    @Override
    public void tariffPlanDelete( int id ) throws BGException
    {
        tryCall( () -> context.newDirectory( TariffPlan.class, 0 ).deleteDirectoryItem( id ) );
    }

    @Override
    public int tariffPlanUpdate( TariffPlan tariffPlan ) throws BGException
    {
        // The returned id is read from the item the directory hands back, cast to TariffPlan, not
        // from the argument.
        return tryReturn( () -> ( ( TariffPlan ) context.getDirectory( TariffPlan.class, 0 ).updateDirectoryItem( tariffPlan ) ).getId() );
    }

    @Override
    public TariffGroup tariffGroupGet( int id ) throws BGException
    {
        return tryReturn( () -> context.getDirectory( TariffGroup.class, 0 ).getDirectoryItem( id ) );
    }

    @Override
    public void tariffGroupDelete( int id ) throws BGException
    {
        tryCall( () -> context.getDirectory( TariffGroup.class, 0 ).deleteDirectoryItem( id ) );
    }

    @Override
    public int tariffGroupUpdate( TariffGroup tariffGroup ) throws BGException
    {
        return tryReturn( () -> ( ( TariffGroup ) context.newDirectory( TariffGroup.class, 0 ).updateDirectoryItem( tariffGroup ) ).getId() );
    }

    @Override
    public List<TariffGroup> tariffGroupList() throws BGException
    {
        return tryReturn( () -> context.newDirectory( TariffGroup.class, 0 ).directoryItems() );
    }

    @Override
    public List<IdTitle> tariffGroupTitles() throws BGException
    {
        return tryReturn( () -> context.newDirectory( TariffGroup.class, 0 ).directoryItems().stream().map( IdTitle::toIdTitle ).toList() );
    }

    //-----------------------------
    // tariff var section

    @Override
    public List<TariffVar> tariffVars( TariffVarType tariffVarType, List<Integer> tariffPlanIds ) throws BGException
    {
        // Variables are listed by the DAO filtered by the given type and plan ids.
        return tryReturn( () -> new TariffVarDao(getConnection()).list( tariffVarType, tariffPlanIds ));
    }

    @Override
    public TariffVar tariffVarGet( int tariffVarId ) throws BGException
    {
        return tryReturn( () -> new TariffVarDao(getConnection()).get( tariffVarId ));
    }

    @Override
    public int tariffVarUpdate( TariffVar tariffVar ) throws BGException
    {
        return tryReturn( () ->
        {
            // The event is built from the id the DAO returns, and only after the update succeeds;
            // if updateTariffVar throws, nothing is published.
            int tariffVarId = new TariffVarDao( getConnection() ).updateTariffVar( tariffVar );
            // публикация события
            EventProcessor.getInstance().publish(new TariffVarModifiedEvent(tariffVarId));
            return tariffVarId;
        } );
    }

    @Override
    public int tariffVarDelete( int tariffVarId ) throws BGException
    {
        // Values are deleted before the variable so none remain pointing at a removed variable.
        // The event then uses the requested id whatever count delete returns.
        return tryReturn( () ->
        {
            // удаление настроек тарифной переменной если таковые имеются
            tariffVarValueDao.deleteTariffVarValues( tariffVarId );

            // удаление тарифной переменной
            int result = new TariffVarDao( getConnection() ).delete( tariffVarId );

            // публикация события
            EventProcessor.getInstance().publish( new TariffVarModifiedEvent( tariffVarId ) );
            return result;
        } );
    }

    /**
     * Loading list items for tariff variables.
     *
     * @param moduleId module queried for the items
     * @param varTypeCode tariff variable's type code
     * @return list items
     */
    @Override
    public List<IdTitle> tariffVarListItems( int moduleId, String varTypeCode ) throws BGException
    {
        return tryReturn( () ->
        {
            List<IdTitle> result = new ArrayList<>();

            // Only the "inet_option" type has list items. Any other code, null included, returns
            // the empty list, and putting the literal first keeps null from throwing.
            if( "inet_option".equals( varTypeCode ) )
            {
                // The query is sent to the module with id moduleId, which also goes along as the
                // argument. Each responder's answer is one value in the returned map.
                Map<String, Object> resultMap = EventProcessor.getInstance().doCrossComponentQuery( null, moduleId, "tariffVarListOptionItems", moduleId );
                if( !resultMap.isEmpty() )
                {
                    // Each map value is cast unchecked to List<IdTitle> and appended in the map's
                    // iteration order, so responders must answer with that type.
                    resultMap.values().forEach( items -> result.addAll( (List<IdTitle>) items ) );
                }
            }
            return result;
        } );
    }
    // end tariff var section
    //-----------------------------

    //-----------------------------
    // tariff var value section

    @Override
    public SearchResult<TariffVarValue> tariffVarValues( int tariffVarId, Page page ) throws BGException
    {
        return tryReturn( () ->
                          {
                              // Unlike plan search, this result carries only paging, with no sort
                              // settings.
                              SearchResult<TariffVarValue> searchResult = new SearchResult<>(page);
                              tariffVarValueDao.searchTariffVarValue(searchResult, tariffVarId);
                              return searchResult;
                          }
        );
    }

    @Override
    public void tariffVarValueSet( TariffVarValue tariffVarValue ) throws BGException
    {
        tryCall( () ->
                 {
                     // The event names the variable the value belongs to, taken from
                     // tariffVarValue, and is published only after update returns.
                     tariffVarValueDao.update(tariffVarValue);
                     // публикация события
                     EventProcessor.getInstance().publish(new TariffVarModifiedEvent(tariffVarValue.getTariffVarId()));
                 }
        );
    }

    @Override
    public int tariffVarValueDelete( TariffVarValue tariffVarValue ) throws BGException
    {
        return tryReturn( () ->
                          {
                              // The count of removed rows is returned as the DAO gives it, after
                              // the event for the owning variable is published.
                              int result = tariffVarValueDao.deleteTariffVarValue(tariffVarValue);
                              // публикация события
                              EventProcessor.getInstance().publish(new TariffVarModifiedEvent(tariffVarValue.getTariffVarId()));
                              return result;
                          }
        );
    }
    // end tariff var value section
    //-----------------------------

    // tariff label section

    @Override
    public List<TariffLabelItem> getTariffLabelTreeItemList( int tariffPlanId ) throws BGException
    {
        // Every label is loaded first; plan ids of 0 or less skip the marking step, leaving each
        // item's selected flag as the manager set it.
        TariffLabelManager tariffLabelManager = new TariffLabelManager( getConnection() );
        List<TariffLabelItem> tariffLabelItems = tariffLabelManager.getTariffLabelItemList();

        if( tariffPlanId > 0 )
        {
            Set<Integer> tariffLabelSet = tariffLabelManager.getTariffLabelIds( tariffPlanId );

            for( TariffLabelItem tariffLabelItem : tariffLabelItems )
            {
                // Each item is set explicitly to true or false, so a label not attached to the
                // plan is cleared even if it arrived selected.
                tariffLabelItem.setSelected( tariffLabelSet.contains( tariffLabelItem.getId() ) );
            }
        }
        return tariffLabelItems;
    }

    @Override
    public void setTariffLabelTreeItemList( int tariffPlanId, List<TariffLabelItem> items ) throws BGException
    {
        // The set drops duplicate ids. A null list gives an empty set, which is still passed to
        // setTariffLabelIds rather than skipping the call.
        Set<Integer> labelIds = new HashSet<>();
        if( items != null )
        {
            for( TariffLabelItem tariffLabelItem : items )
            {
                labelIds.add( tariffLabelItem.getId() );
            }
        }
        tryCall( () -> new TariffLabelManager( getConnection() ).setTariffLabelIds( tariffPlanId, labelIds ) );
    }

    @Override
    public Set<Integer> getTariffLabelIds( int tariffPlanId ) throws BGException
    {
        return new TariffLabelManager( getConnection() ).getTariffLabelIds( tariffPlanId);
    }

    @Override
    public int updateTariffLabelTreeItem( TariffLabelItem tariffLabelItem ) throws BGException
    {
        new TariffLabelManager( getConnection() ).updateTariffLabelTreeItem( tariffLabelItem );
        // For a null item the manager is still called with null, and -1 is returned in place of an
        // id.
        return tariffLabelItem != null ? tariffLabelItem.getId() : -1;
    }

    @Override
    public void removeTariffLabelTreeItem( int tariffLabelItemId ) throws BGException
    {
        new TariffLabelManager( getConnection() ).removeTariffLabelItem( tariffLabelItemId );
    }

    @Override
    public List<TariffPlan> getTariffListByLabelId( int labelId ) throws BGException
    {
        Set<Integer> tariffIds = new TariffLabelManager( getConnection() ).getTariffIdsByLabelId( labelId );
        if( tariffIds.isEmpty() )
        {
            // With no plans under the label, an immutable empty list is returned and no service
            // lookup is made.
            return Collections.emptyList();
        }

        List<TariffPlan> tariffs = new ArrayList<>();
        // Plans are fetched through the TariffService got from context, one tariffPlanGet per id.
        // The list follows the set's iteration order.
        TariffService tariffService = context.getService( TariffService.class, 0 );
        for( Integer id : tariffIds )
        {
            tariffs.add( tariffService.tariffPlanGet( id ) );
        }
        return tariffs;
    }

    @Override
    public List<IdTitle> tariffModulesList() throws BGException
    {
        // The module list is read from the DAO, which try-with-resources closes after the return
        // value is taken.
        try( TariffPlanDao tariffPlanDao = new TariffPlanDao( getConnection() ) )
        {
            return tariffPlanDao.getModuleList();
        }
    }
    // end tariff label section
    //-----------------------------
}
