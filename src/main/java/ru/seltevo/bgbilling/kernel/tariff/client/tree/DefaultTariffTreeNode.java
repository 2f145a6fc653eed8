/*
 * Tree node whose data is a plain string: the view shows the node text with its data, the editor
 * is one labelled text field, and loadData and serializeData copy between that field and the
 * node's data.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.common.Utils;

/**
 * Узел дерева тарифа, данные которого показываются и изменяются текстом.
 */
public class DefaultTariffTreeNode
	extends TariffTreeNode
{
	/**
	 * One field per node, reused by every editor panel built for it.
	 */
	private final BGTextField dataField = new BGTextField( 40 );

	@Override
	public Component getView()
		throws Exception
	{
		// A node whose text is "Tax" with data "5" shows "Tax: 5"; blank data shows the text
		// alone.
		return new JLabel( toString() + (Utils.notBlankString( getData() ) ? ": " + getData() : "") );
	}

	@Override
	protected JPanel getEditorPanel()
		throws Exception
	{
		dataField.setName( "data" );
		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( new JLabel( "Данные:" ), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets( 0, 10, 0, 5 ), 0, 0 ) );
		panel.add( dataField, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		return panel;
	}

	@Override
	protected void loadData()
		throws Exception
	{
		dataField.setText( getData() );
	}

	@Override
	protected void serializeData()
	{
		setData( dataField.getText() );
	}

	@Override
	public void loadFromXML( Element el )
		throws Exception
	{
		// An absent attribute gives an empty string; data is set before saveData so the XML value
		// is saved, then children are read.
		setData( el.getAttribute( "data" ) );
		saveData();
		loadChildsFromXML( el );
	}
}
