/*
 * Provides the test plugin's settings tab for the pattern editor: one item per call, tied to the
 * plugin id it is given. The item keeps its text field in step with the pattern XML: setData reads
 * the matching plugin element, reset clears the field, and serialise appends a new element to the
 * parent.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.FlowLayout;
import java.util.Collection;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.XMLUtils;

/**
 * The pattern settings of the test plugin whose client package is
 * ru.seltevo.bgbilling.kernel.contract.pattern (PatternPluginTabPanelTest): one tab with a value,
 * kept in the pattern as plugins/plugin with the plugin's id and the value; an empty value is
 * refused.
 */
public class PatternPluginTabPanelItemFactory
	implements PatternPluginTabPanel.PatternPluginTabPanelItemFactory
{
	@Override
	public Collection<PatternPluginTabPanel.PatternPluginTabPanelItem> getPatternPluginTabPanelItems( int pid, String pluginTitle )
	{
		// A new item is built on each call, so each editor gets its own text field.
		return List.of( new Item( pid ) );
	}

	static class Item
		extends PatternPluginTabPanel.PatternPluginTabPanelItem
	{
		private final JTextField value = new JTextField( 20 );

		Item( int pid )
		{
			super( new FlowLayout() );
			// The plugin id is stored in the superclass field that setData and serialise use to
			// match and write the element.
			this.pid = pid;
		}

		@Override
		protected void init()
		{
			// The editor test finds the field by this name.
			value.setName( "pluginValue" );
			add( new JLabel( "Значение:" ) );
			add( value );
		}

		@Override
		protected boolean isItemEnabled()
		{
			return true;
		}

		@Override
		protected void setData( Element patternElement )
		{
			// Looks up the element by the plugin's id under patternElement/plugins. If no plugin
			// element has that id, the field is cleared rather than keeping the last pattern's
			// value.
			Element plugin = XMLUtils.selectElement( patternElement, "plugins/plugin[@id='" + pid + "']" );
			value.setText( plugin != null ? plugin.getAttribute( "value" ) : "" );
		}

		@Override
		protected void reset()
		{
			value.setText( "" );
		}

		@Override
		protected void serialise( Element parent )
			throws BGException
		{
			// The check runs before any element is created, so a refused value adds nothing to the
			// parent. An accepted value is saved trimmed.
			if( value.getText().isBlank() )
			{
				throw new BGMessageException( "Укажите значение" );
			}
			Element plugin = XMLUtils.createElement( parent, "plugin" );
			plugin.setAttribute( "id", String.valueOf( pid ) );
			plugin.setAttribute( "value", value.getText().trim() );
		}

		@Override
		public String getTitle()
		{
			return "Настройка";
		}
	}
}
