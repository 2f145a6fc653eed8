/*
 * Declares the web-service contract for tariff management, covering tariff plans, tariff groups,
 * tariff variables and their values, tariff label trees and module titles. The @WebService
 * annotation lets a JAX-WS runtime publish an implementation of these methods as operations. Each
 * @WebParam name becomes the element name of that argument in the request message, so renaming one
 * changes what clients must send. @XmlSeeAlso(IdTitle.class) registers IdTitle with the JAXB
 * context, so it can be bound when it appears inside generic results such as List<IdTitle>.
 * Operations declare the checked BGException, except getTariffLabelIds, which declares plain
 * Exception.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelItem;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlanSearchParameters;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarType;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarValue;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService
@XmlSeeAlso(IdTitle.class)
public interface TariffService {

    /**
     * Paged search: the filter bean, an array of sort strings and a Page travel as three
     * separately named parameters, and the reply is wrapped in SearchResult rather than returned
     * as a bare list.
     */
    @WebMethod
    public SearchResult<TariffPlan> searchTariffPlans(
            @WebParam(name = "searchParameters") TariffPlanSearchParameters searchParameters,
            @WebParam(name = "sort") String[] sort,
            @WebParam(name = "page") Page page ) throws BGException;

    @WebMethod
    public TariffPlan tariffPlanGet(
            @WebParam(name = "id") int id) throws BGException;

    @WebMethod
    public void tariffPlanDelete(
            @WebParam(name = "id") int id) throws BGException;

    @WebMethod
    public int tariffPlanUpdate(
            @WebParam(name = "tariffPlan") TariffPlan tariffPlan) throws BGException;

    /**
     * personType is an Integer and contractLabelIds a list, so both can arrive as null when a
     * client leaves them out.
     */
    @WebMethod
    public List<TariffPlan> tariffPlanList(
            @WebParam(name = "contractLabelIds") List<Integer> contractLabelIds,
            @WebParam(name = "personType") Integer personType,
            @WebParam(name = "title") String title) throws BGException;

    @WebMethod
    public List<IdTitle> tariffPlanTitles() throws BGException;

    /**
     * Takes an explicit list of tariff ids, unlike tariffPlanTitles, which takes no argument.
     */
    @WebMethod
    public List<IdTitle> tariffPlanTitlesByIds(
            @WebParam(name = "tariffIds") List<Integer> tariffIds) throws BGException;

    @WebMethod
    public TariffGroup tariffGroupGet(
            @WebParam(name = "id") int id) throws BGException;

    @WebMethod
    public void tariffGroupDelete(
            @WebParam(name = "id") int id) throws BGException;

    @WebMethod
    public int tariffGroupUpdate(
            @WebParam(name = "tariffGroup") TariffGroup tariffGroup) throws BGException;

    @WebMethod
    public List<TariffGroup> tariffGroupList() throws BGException;

    @WebMethod
    public List<IdTitle> tariffGroupTitles() throws BGException;

    /**
     * Filters by a TariffVarType and a list of plan ids in a single call.
     */
    @WebMethod
    public List<TariffVar> tariffVars(
            @WebParam(name = "tariffVarType") TariffVarType tariffVarType,
            @WebParam(name = "tariffPlanIds") List<Integer> tariffPlanIds) throws BGException;

    @WebMethod
    public TariffVar tariffVarGet(
            @WebParam(name = "tariffVarId") int tariffVarId) throws BGException;

    @WebMethod
    public int tariffVarUpdate(
            @WebParam(name = "tariffVar") TariffVar tariffVar) throws BGException;

    /**
     * Returns an int, unlike tariffPlanDelete and tariffGroupDelete, which return void.
     */
    @WebMethod
    public int tariffVarDelete(
            @WebParam(name = "tariffVarId") int tariffVarId) throws BGException;

    @WebMethod
    public List<IdTitle> tariffVarListItems(
            @WebParam(name = "moduleId") int moduleId,
            @WebParam(name = "varTypeCode") String varTypeCode) throws BGException;

    @WebMethod
    public SearchResult<TariffVarValue> tariffVarValues(
            @WebParam(name = "tariffVarId") int tariffVarId,
            @WebParam(name = "page") Page page) throws BGException;

    @WebMethod
    public void tariffVarValueSet(
            @WebParam(name = "tariffVarValue") TariffVarValue tariffVarValue) throws BGException;

    /**
     * Takes the whole TariffVarValue bean rather than an id, the same shape as tariffVarValueSet.
     */
    @WebMethod
    public int tariffVarValueDelete(
            @WebParam(name = "tariffVarValue") TariffVarValue tariffVarValue) throws BGException;

    @WebMethod
    public List<TariffLabelItem> getTariffLabelTreeItemList(
            @WebParam(name = "tariffPlanId") int tariffPlanId) throws BGException;

    /**
     * Sends the complete item list of one tariff plan at once; updateTariffLabelTreeItem and
     * removeTariffLabelTreeItem below work on single items.
     */
    @WebMethod
    public void setTariffLabelTreeItemList(
            @WebParam(name = "tariffPlanId") int tariffPlanId,
            @WebParam(name = "items") List<TariffLabelItem> items) throws BGException;

    @WebMethod
    public int updateTariffLabelTreeItem(
            @WebParam(name = "tariffLabelItem") TariffLabelItem tariffLabelItem) throws BGException;

    /**
     * Declares checked Exception instead of BGException, so callers must catch or rethrow the
     * broader type.
     */
    @WebMethod
    public Set<Integer> getTariffLabelIds(
            @WebParam(name = "tariffPlanId") int tariffPlanId) throws Exception;

    @WebMethod
    public void removeTariffLabelTreeItem(
            @WebParam(name = "tariffLabelItemId") int tariffLabelItemId) throws BGException;

    @WebMethod
    public List<TariffPlan> getTariffListByLabelId(
            @WebParam(name = "labelId") int labelId) throws BGException;

    @WebMethod
    public List<IdTitle> tariffModulesList() throws BGException;
}
