/*
 * Saves a contract pattern from request parameters. The modules XML becomes the pattern's data
 * document, or an empty data root when modules is absent. The plugins element, a webMenuId
 * attribute and a contractLabels list are merged into that document. Scalar and list parameters
 * fill a ContractPattern bean, which the DAO stores under pid.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.ContractPatternDao;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ActionUpdateContractPattern extends ActionBase {

    @Override
    public void doAction() throws Exception {
        String title = getParameter("title");
        String mode = getParameter("mode");
        String tariff = getParameter("tariff");
        int parameter = getIntParameter("parameter", -1);

        String modules = getParameter("modules", null);
        Document data = null;
        if (modules != null) {
            data = XMLUtils.parseDocument(new InputSource(new StringReader(modules)));
        }

        // Covers an absent modules parameter, so that getDocumentElement below always has a root
        // to append to.
        if (data == null) {
            data = XMLUtils.parseDocument(new InputSource(new StringReader("<?xml version=\"1.0\" encoding=\"UTF-8\"?><data/>")));
        }

        String dataPlugins = getParameter("plugins", null);
        Document pluginsDoc = dataPlugins == null ? null : XMLUtils.parseDocument(new InputSource(new StringReader(dataPlugins)));
        // The plugins element belongs to a different DOM Document, so it must be deep-copied with
        // importNode before it can be appended to data.
        if (pluginsDoc != null) {
            Element plugins = XMLUtils.getElement(pluginsDoc, "plugins");
            data.getDocumentElement().appendChild(data.importNode(plugins, true));
        }

        // Required fields are checked only after XML parsing, so a malformed modules or plugins
        // value fails before this check.
        if (title == null || mode == null || tariff == null || parameter < 0) {
            throw new BGIllegalArgumentException();
        }

        Element dataElement = data.getDocumentElement();
        dataElement.setAttribute("webMenuId", getParameter("web_menu_id"));

        Element contractLabels = XMLUtils.createElement(dataElement, "contractLabels");
        // Each id parsed from the contractLabels parameter becomes an item element with an id
        // attribute under contractLabels.
        List<Integer> contractLabelIds = Utils.toIntegerList(getParameter("contractLabels"));
        for (Integer contractLabelId : contractLabelIds) {
            Element item = XMLUtils.createElement(contractLabels, "item");
            item.setAttribute("id", contractLabelId.toString());
        }

        // Several values are normalised here. mode "1" maps to 1 and any other value to 0.
        // limitMode is "on" only for exactly "on", so a missing value becomes "off". Numeric
        // fields default to 0 and limit defaults to zero.
        ContractPattern pattern = new ContractPattern()
            .setClosesumma(getBigDecimalParameter("limit", BigDecimal.ZERO))
            .setLimitMode("on".equals(getParameter("limitMode")) ? "on" : "off")
            .setMode(mode.equals("1") ? 1 : 0)
            .setFc(getIntParameter("face", 0))
            .setTitle(title)
            .setParamsGroupId(parameter)
            .setDaysToLive(getIntParameter("dtl", 0))
            .setNamePatternId(getIntParameter("name_pattern_id", 0))
            .setHidden(getBooleanParameter("hidden", false))
            .setData(data)
            .setPatternId(getIntParameter("title_pattern_id", 0))
            .setStatus(getIntParameter("status", 0))
            .setObjectString(getParameter("objects"))
            .setDomainId(getIntParameter("domainId", 0))

            // настройка master-контрактов
            .setTariffPlanList(Utils.toList(tariff))
            .setTariffGroupList(Utils.toIntegerList(getParameter("tgid")))
            .setScriptList(Utils.toIntegerList(getParameter("script")))
            .setPatternMode(getParameter("patternMode"))
            .setMasterHandlerClass(getParameter("masterHandlerClass"))
            .setMasterTariffMode(getParameter("masterTariffMode"))
            .setMasterRequiredParameterIds(Utils.toIntegerSet(getParameter("masterRequiredParameterIds")))
            .setMasterOptionalParameterIds(Utils.toIntegerSet(getParameter("masterOptionalParameterIds")))

            ;

        // pid defaults to -1 when the request does not carry it.
        new ContractPatternDao(con).updateContractPattern(getIntParameter("pid", -1), pattern);
    }
}
