package ru.seltevo.bgbilling.kernel.plugin.common;

import org.w3c.dom.Element;

/**
 * Расширение плагина: элемент "extension" его module.xml для одной точки расширения.
 */
public class BGPlugInElement
{
	private final BGPlugin plugin;
	private final Element element;

	/**
	 * Pairs the plugin with the module.xml element found for one extension point.
	 */
	public BGPlugInElement( BGPlugin plugin, Element element )
	{
		this.plugin = plugin;
		this.element = element;
	}

	public BGPlugin getPlugin()
	{
		return plugin;
	}

	public Element getElement()
	{
		return element;
	}
}
