/*
 * Web actions of the "contract" module that render the contracts page, forward to the contract and
 * subcontract list views, build a customer card for the contract held in the HTTP session, and
 * show a popup when the user switches contracts. customer() picks the contract from session
 * attributes, finds the customer linked to it at the current moment, copies type-specific fields
 * and flattened contact lists into result parameters, and always dispatches to the "customer"
 * view, even when no data was found.
 */
package ru.seltevo.bgbilling.kernel.contract.basic.server.action.web;

import jakarta.servlet.http.HttpSession;

import java.time.LocalDateTime;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebOperation;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.container.web.action.ActionMessage;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerLink;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.CustomerDao;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerF;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerU;

/**
 * Администрирование договоров.
 */
public class ActionContracts
    extends AbstractAction
{
    public ActionContracts()
    {
        super( "contract" );
    }

    @Override
    @WebOperation(title = "Основная страница")
    public void execute()
            throws BGException
    {
        setResultParam("pageTitle" , "Клиент. Договоры");

        // With getBody=true only the body fragment is rendered through the dispatcher; otherwise
        // (the default) the whole page is built around the JSP named in jspPage.
        if (req.getBoolean("getBody" , false))
        {
            requestDispatcher( moduleName, "../contract/contracts" );
        }
        else
        {
            setResultParam("jspPage", "contract/contracts.jsp");
        }
    }

    @WebOperation(title = "Данные клиента")
    public void customer()
            throws Exception
    {
        HttpSession httpSession = context.getRequest().getSession();
        CustomerDao customerDao = new CustomerDao(con);
        // "contract_general" wins whenever it is set; "contract_current" is used only as a
        // fallback, and if both are absent the contract is null and no customer parameters are
        // set.
        Contract contract = (Contract) Optional.ofNullable((Contract) httpSession.getAttribute( "contract_general" )).orElse((Contract) httpSession.getAttribute( "contract_current" ));
        if(contract != null)
        {
        // The link is resolved as of now, so a contract without a currently valid customer link
        // yields an empty card rather than an error.
        Optional<CustomerLink> optional = customerDao.getCustomerLink( contract.getId(), LocalDateTime.now() );
        if ( optional.isPresent() ) {

            Customer customer = customerDao.getCustomer( optional.get().getCustomerId() );
            // The customer's raw data is parsed once and used both for the JSON-pointer contact
            // queries below and as the customerJson string for the view.
            JSONObject customerJSON = new JSONObject(customer.getData());

            if ( customer.getCustomerType().equals( Customer.CustomerType.FIZ_CUSTOMER ) ) {
                CustomerF customerF = customer.toCustomerF();
                setResultParam( "customerFioLast", customerF.getNameLast() );
                setResultParam( "customerFioFirst", customerF.getNameFirst() );
                setResultParam( "customerFioMiddle", customerF.getNameMiddle() );
                // optQuery gives null for a missing path, which contactToString turns into an
                // empty string.
                setResultParam( "customerPhone", contactToString(customerJSON.optQuery( "/customer/contact/phone" )));
                setResultParam( "customerEmail", contactToString(customerJSON.optQuery( "/customer/contact/email" )));
                setResultParam( "customerMobile", contactToString(customerJSON.optQuery( "/customer/contact/mobile" )));
            }
            else if(customer.getCustomerType().equals( Customer.CustomerType.JUR_CUSTOMER )) {
                CustomerU customerU = customer.toCustomerU();
                setResultParam( "customerName", customerU.getName() );
                setResultParam( "customerOgrn", customerU.getOgrn() );
                // Post and name are joined with a single space, e.g. post "Director" and name
                // "Ivanov" give "Director Ivanov".
                setResultParam( "customerDirector", customerU.getDirector().getPost() + " " + customerU.getDirector().getFio() );
                // INN and KPP share one parameter, separated by " / ".
                setResultParam( "customerInn", customerU.getInn() + " / " + customerU.getKpp() );
                setResultParam( "customerPhone", contactToString(customerJSON.optQuery( "/customer/contact/phone" )));
                setResultParam( "customerEmail", contactToString(customerJSON.optQuery( "/customer/contact/email" )));
                setResultParam( "customerAddress", customerU.getAddress() );
                setResultParam( "customerPostAddress", customerU.getPostAddress() );
            }
            // Set for every customer type, including types other than the two handled above, which
            // get only this and customerJson.
            setResultParam( "customer", customer );
            setResultParam( "customerJson", customerJSON.toString() );
        }
        }
        requestDispatcher( moduleName, "customer" );
    }

    /**
     * Joins the "value" field of each element of a JSON array with "; ", e.g.
     * [{"value":"a"},{"value":"b"}] gives "a; b"; null or any non-array input gives "". An element
     * that is not an object, or lacks "value", makes org.json throw.
     */
    private String contactToString( Object object )
    {
        StringBuilder str = new StringBuilder();
        if ( object instanceof JSONArray )
        {
            JSONArray array = (JSONArray)object;
            int len = array.length();
            for ( int index = 0; index < len; index++ )
            {
                JSONObject json = array.getJSONObject( index );
                // The separator is added only once the builder already holds text, so the first
                // value has no leading "; ".
                str.append( str.length() > 0 ? "; " : "" ).append( json.get( "value" ) );
            }
        }
        return str.toString();
    }


    @WebOperation(title = "Список договоров")
    public void contracts()
            throws BGException
    {
        requestDispatcher(moduleName, "contract_list");
    }

    @WebOperation(title = "Субдоговора")
    public void subcontracts()
            throws BGException
    {
        requestDispatcher(moduleName, "contract_sublist");
    }

    @WebOperation(title = "Переключиться на другой договор")
    public void changeContract()
            throws BGException
    {
        // Requires "contract_current" in the session; its title is shown upper-cased.
        final String contractTitle = ((Contract) context.getRequest().getSession().getAttribute("contract_current")).getTitle().toUpperCase();
        // The text comes from the module setting with a built-in default, and every
        // ${contractTitle} placeholder in it is replaced with the title.
        ActionMessage message = new ActionMessage("", "", "?",
                moduleSetup.get("web.message.switch.to.contract", "Переключение на договор ${contractTitle}").replaceAll("\\$\\{contractTitle\\}", contractTitle));
        // Closing the popup reloads the page so the newly selected contract takes effect.
        message.setOnClose("reload");
        setResultParam("message", message);
        requestDispatcher("include", "popup_message");
    }
}
