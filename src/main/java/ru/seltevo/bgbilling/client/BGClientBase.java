package ru.seltevo.bgbilling.client;

import javax.swing.JFrame;

import ru.seltevo.bgbilling.kernel.contract.base.client.ContractTabbedPane;

/**
 * Главное окно клиента: экраны открываются вкладками в его {@link #getTabbedPane()}.
 */
public class BGClientBase
	extends JFrame
{
	/**
	 * Holds the most recently constructed window; each new BGClientBase replaces it.
	 */
	private static BGClientBase frame;

	private final ContractTabbedPane tabbedPane = new ContractTabbedPane();

	protected BGClientBase( String title )
	{
		super( title );
		// This is set in the constructor, so getFrame can return a window that is not shown yet.
		frame = this;
	}

	/**
	 * Главное окно или null, пока вход не выполнен.
	 */
	public static BGClientBase getFrame()
	{
		return frame;
	}

	public ContractTabbedPane getTabbedPane()
	{
		return tabbedPane;
	}
}
