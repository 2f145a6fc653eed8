/*
 * Gives application modules default, mostly do-nothing implementations of the module callbacks, so
 * a subclass overrides only the hooks it needs. It also offers shared helpers. One builds the
 * module's web menu from the extension XML of its installed module, filtered by module setup.
 * Others switch autopayment on or off, or clear it, through ContractAutopaymentManager. Another
 * derives payment methods from setup keys whose names it reads by reflection from a subclass's
 * constants class. No state is kept between calls; every helper reads setup or the database
 * afresh.
 */
package seltevo.billing.server;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.MenuItem;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractServiceDao;
import ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean.ContractAutopaymentManager;
import ru.seltevo.bgbilling.kernel.contract.function.server.bean.PaymentMethod;
import ru.seltevo.bgbilling.kernel.contract.function.server.bean.PaymentMode;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ModuleEntity;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntime;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.WebMenu;
import ru.seltevo.bgbilling.server.WebMenuBase;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public abstract class ModuleBase
    extends WebMenuBase implements ApplicationModule
{
    @Override
    public void serializeContract(Connection con, int cid, int mid, XMLStreamWriter writer, boolean single)
                    throws Exception
    {
    }

    @Override
    public String getStatus(Connection con, int moduleId, int cid)
                    throws BGException
    {
        // The default status is an empty string rather than null, so callers that concatenate or
        // display it get nothing shown.
        return "";
    }
    
	@Override
	public void moduleAction(ServerContext ctx, int moduleId, Event event) throws Exception {}
	
	@Override
	public List<ModuleEntity> getObjectEntities(Connection con, int moduleId, int object) throws Exception {
		// The default returns null, not an empty list, so callers must handle null when a subclass
		// does not override this.
		return null;
	}
	
	/**
	 * All four lock/unlock hooks do nothing by default, so balance and limit checks for modules
	 * that do not override them have no effect on services.
	 */
	@Override
    public void lockServiceNow(Connection con, int processId, ContractRuntime contract, BigDecimal balance,
                    BigDecimal limit, boolean simulate)
                                    throws BGException
    {}

    @Override
    public void lockService(Connection con, int processId, ContractRuntime contract, BigDecimal balance,
                    BigDecimal limit, boolean simulate)
                                    throws BGException
    {}

    @Override
    public void unlockService(Connection con, int processId, ContractRuntime contract, BigDecimal balance,
                    BigDecimal limit, boolean simulate)
                                    throws BGException
    {}

    @Override
    public void unlockServiceNow(Connection con, int processId, ContractRuntime contract, BigDecimal balance,
                    BigDecimal limit, boolean simulate)
                                    throws BGException
    {}

    @Override
    public List<URL> getDeployment()
    {
        // An empty list means the module contributes no extra deployment resources by default.
        return Collections.emptyList();
    }
    
    @Override
    public void start(Connection con, final BGModule module) throws Exception {
    }

    public void deleteContractServices(Connection con, int contractId, int moduleId) throws Exception {
        new ContractServiceDao(con).deleteContractService(contractId, moduleId);
    }

    @Override
    public List<MenuItem> getWebMenuItems(Connection con, String module, int moduleId, boolean all) throws Exception {
        List<MenuItem> list = new ArrayList<>();

        ModuleSetup moduleSetup = Setup.getSetup().getModuleSetup(moduleId);

        // The extension is the XML element registered under the WebMenu class name for this
        // installed module; without it the module has no menu and an empty list is returned.
        Element extension = (Element) ModuleCache.getInstance().getInstalledModule(module).getServerExtensionMap().get(WebMenu.class.getName());
        if(extension == null) {
            return list;
        }

        for(Element itemElement : XMLUtils.selectElements(extension, "item")) {
            int id = Utils.parseInt(itemElement.getAttribute("id"));
            String title = itemElement.getAttribute("titleDefault");

            // When all is true, every item is returned with its titleDefault. Otherwise setup can
            // hide or rename items. For example, web.menuItem3=Payments renames item 3, and
            // web.menuItem3=none removes it.
            if(!all) {
                String webMenuItemTitle = moduleSetup.get("web.menuItem" + id, null);
                if(webMenuItemTitle != null) {
                    if("none".equals(webMenuItemTitle)) {
                        continue;
                    }
                    title = webMenuItemTitle;
                }
                else {
                    // With no setup override, an item is hidden only when its defaultVisible
                    // attribute is exactly "0"; a missing attribute leaves it visible.
                    if("0".equals(itemElement.getAttribute("defaultVisible"))) {
                        continue;
                    }
                }
            }

            list.add(
                new MenuItem()
                .setId(id)
                .setTitle(title)
                .setModule(module)
                .setModuleId(moduleId)
                .setIcon(itemElement.getAttribute("icon"))
                .setAction(itemElement.getAttribute("action"))
                .setDescription(itemElement.getAttribute("description"))
            );
        }

        return list;
    }

    /**
     * Reads the module's block from the submitted data document and stores its enabled flag. A
     * null document or a missing block leaves autopayment unchanged.
     */
    protected void enableAutopayment(Document dataDoc, String moduleName, int moduleId, int contractId, Connection con, int userId) throws Exception{
        if(dataDoc != null) {
            // The path selects data/modules/<moduleName> with mid equal to moduleId; for example,
            // module "pay" with id 5 selects data/modules/pay[@mid=5].
            Element moduleElement = XMLUtils.selectElement(dataDoc, "data/modules/"+moduleName+"[@mid=" + moduleId + "]");
            if(moduleElement != null) {
                try(ContractAutopaymentManager contractAutopaymentManager = new ContractAutopaymentManager(con, moduleId)) {
                    // Only the exact value "on" enables autopayment; any other value, including a
                    // missing attribute, disables it.
                    contractAutopaymentManager.setEnabled(contractId, "on".equals(moduleElement.getAttribute("enabled")), userId);
                }
            }
        }
    }

    protected void removeAutopayment(int moduleId, int contractId, Connection con) throws Exception {
        // The manager is closed by try-with-resources even if cleaning fails, and the exception
        // still propagates.
        try (ContractAutopaymentManager contractAutopaymentManager = new ContractAutopaymentManager(con, moduleId)) {
            contractAutopaymentManager.cleanForContract(contractId);
        }
    }

    public List<PaymentMethod> getPaymentMethods(int moduleId) {
        // Returns null by default. The autopayment list is taken from this method, so a subclass
        // that overrides it changes both lists.
        return null;
    }

    public List<PaymentMethod> getAutopaymentMethods(int moduleId) {
        return getPaymentMethods(moduleId);
    }

    /**
     * Builds the list from setup keys whose names are static String constants in moduleConstants.
     * For module name "pay" it looks up KEY_PAY_ENABLE, KEY_PAY_SBP_ENABLE and
     * KEY_PAY_CARD_ENABLE.
     */
    protected List<PaymentMethod> getPaymentMethods(int moduleId, String moduleName, Class<?> moduleConstants) {
        List<PaymentMethod> result = new ArrayList<>();

        try {
            ModuleSetup moduleSetup = Setup.getSetup().getModuleSetup(moduleId);

            String ENABLE = getStaticDeclaredFieldValue("KEY_" + moduleName.toUpperCase() + "_ENABLE", moduleConstants, null);
            // If the module is switched off, the result stays empty. SBP is offered only when its
            // key is set true, while CARD is offered unless its key is set false.
            if(moduleSetup.getBoolean(ENABLE, true)) {
                String SBP_ENABLE = getStaticDeclaredFieldValue("KEY_" + moduleName.toUpperCase() + "_SBP_ENABLE", moduleConstants, null);
                // A missing constant yields null, and that method is then not offered at all.
                if(SBP_ENABLE != null && moduleSetup.getBoolean(SBP_ENABLE, false)) {
                    result.add(PaymentMethod.SBP);
                }

                String CARD_ENABLE = getStaticDeclaredFieldValue("KEY_" + moduleName.toUpperCase() + "_CARD_ENABLE", moduleConstants, null);
                if(CARD_ENABLE != null && moduleSetup.getBoolean(CARD_ENABLE, true)) {
                    result.add(PaymentMethod.CARD);
                }
            }
        }
        catch(Exception ex) {
            // Any failure is logged and the methods collected so far are returned, so callers
            // never see an exception from here.
            logError(ex);
        }

        return result;
    }

    /**
     * Reads a static field by reflection. A field that is missing, not static, not accessible or
     * not a String makes get or the cast throw, and defaultValue is returned instead.
     */
    private String getStaticDeclaredFieldValue(String fieldName, Class<?> clazz, String defaultValue) {
        try {
            Field field = clazz.getDeclaredField(fieldName);
            return (String) field.get(null);
        }
        catch(Exception ex) {
            return defaultValue;
        }
    }

    public Map<String, Object> getContractAutopaymentData(int moduleId, int contractId, Connection con) {
        return null;
    }
    
    public PaymentMode getPaymentMode() {
    	// Redirect is the default payment mode for modules that do not override it.
    	return PaymentMode.REDIRECT;
    }

}
