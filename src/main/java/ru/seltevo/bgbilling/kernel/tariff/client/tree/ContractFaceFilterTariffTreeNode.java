/*
 * A tariff tree node that filters by the contract's face type, kept as JSON text {"faceType": ...}
 * in the node's data string, where "fiz" means a natural person and any other value means a legal
 * entity. Each read of the value first calls extractData, which parses the data string into the
 * faceType field: getView then renders it as a label, loadData copies it into the two radio
 * buttons, and serializeToXML writes it as an attribute. serializeData goes the other way, turning
 * the radio choice into "fiz" or "ur" and storing the JSON back with setData. loadFromXML rebuilds
 * the data from the XML attribute and saves it before its child nodes are loaded.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Optional;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import org.json.JSONObject;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Фильтр, отсекающий нода по признаку к какой категории физ или юр лица относится абонент.
 */
public class ContractFaceFilterTariffTreeNode
    extends DefaultTariffTreeNode
{
    /**
     * Shared by every instance; fetched once through ClientUtils when the class is initialised.
     */
    private static final Icon icon = ClientUtils.getIcon("filter");

    private JLabel view;

    /**
     * Parsed copy of the data value, current only right after extractData or serializeData has
     * run.
     */
    private String faceType;

    private JRadioButton fButton = new JRadioButton("физическое");
    private JRadioButton uButton = new JRadioButton("юридическое");

    @Override
    public Component getView()
        throws Exception
    {
        // Parsed again on every call so the label follows data set elsewhere; faceType is non-null
        // afterwards because optString returns a non-null default for a missing key, and that
        // default is not "fiz", so it shows the legal-entity text.
        extractData();

        // The label is built once and reused; only its text changes on later calls.
        if (view == null)
            view = new JLabel(icon, SwingConstants.LEFT);

        view.setText("Лицо договора: " + (faceType.equals("fiz") ? "физическое" : "юридическое"));
        return view;
    }

    @Override
    protected JPanel getEditorPanel()
        throws Exception
    {
        ButtonGroup buttonGroup = new ButtonGroup();

        buttonGroup.add(fButton);
        buttonGroup.add(uButton);

        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(new JLabel("Лицо договора:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
        panel.add(fButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 30, 0, 0), 0, 0));
        panel.add(uButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 30, 0, 0), 0, 0));

        return panel;
    }

    @Override
    protected void loadData() throws Exception
    {
        extractData();

        fButton.setSelected("fiz".equals(faceType));
        // Exactly one button ends up selected: any value other than "fiz", including a missing
        // one, selects the legal-entity button.
        uButton.setSelected(!"fiz".equals(faceType));
    }

    @Override
    protected void serializeData()
    {
        this.faceType = fButton.isSelected() ? "fiz" : "ur";

        JSONObject json = new JSONObject().put("faceType", this.faceType);

        setData(json.toString());
    }

    @Override
    public void serializeToXML(Element el)
        throws Exception
    {
        super.serializeToXML(el);

        // Re-parsed here because faceType may still hold an older value than the current data
        // string.
        extractData();

        el.setAttribute("faceType", this.faceType);

        serializeChildsToXML(el);
    }

    @Override
    public void loadFromXML(Element el)
        throws Exception
    {
        JSONObject json = new JSONObject().put("faceType", el.getAttribute("faceType"));

        setData(json.toString());
        // This node's own data is stored with saveData before its children are read from the same
        // element.
        saveData();

        loadChildsFromXML(el);
    }

    private void extractData()
        throws Exception
    {
        // Null data, or text that does not start with "{", is parsed as an empty object, giving no
        // faceType; text that starts with "{" but is not valid JSON still makes the JSONObject
        // constructor throw.
        JSONObject json = new JSONObject(
            Optional.ofNullable(super.getData()).map(data -> data.startsWith("{") ? data : "{}").orElse("{}"));

        faceType = json.optString("faceType");
    }
}
