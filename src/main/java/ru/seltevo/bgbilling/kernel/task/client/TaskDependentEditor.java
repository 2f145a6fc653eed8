/*
 * Edits one DependentTask in a dialog. doDialogPanel fills the module and priority choices from
 * the parent SchedulerTaskPanel and selects the task's current values. doApply checks that a class
 * name is given and writes the fields back into the same data object. Modules are matched by key,
 * where a "p" prefix marks a plugin, and priority 0 means the package's own priority.
 */
package ru.seltevo.bgbilling.kernel.task.client;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.IdTitle;
/**
 * Диалог задачи планового задания: класс задачи, модуль или плагин, в котором она исполняется
 * (из {@link SchedulerTaskPanel#modules}), приоритет (0 - как у задания), параметры и комментарий. Изменения записываются в ту же задачу.
 */
public class TaskDependentEditor
	extends BGEditorDialog<DependentTask>
{
	/**
	 * Supplies `modules` and `priorityItems`, so the panel should be refreshed before this dialog
	 * opens.
	 */
	private final SchedulerTaskPanel parentPanel;
	private final JTextField className = new JTextField( 40 );
	private final BGUComboBox<KeyValue> moduleComboBox = new BGUComboBox<>();
	private final BGUComboBox<IdTitle> priorityComboBox = new BGUComboBox<>();
	private final JTextArea params = new JTextArea( 5, 40 );
	private final JTextField comment = new JTextField( 40 );

	public TaskDependentEditor( String title, DependentTask data, SchedulerTaskPanel parent )
	{
		super( title, data );
		this.parentPanel = parent;
	}

	@Override
	public void doDialogPanel()
	{
		className.setName( "className" );
		moduleComboBox.setName( "module" );
		priorityComboBox.setName( "priority" );
		params.setName( "params" );
		comment.setName( "comment" );

		moduleComboBox.setData( parentPanel.modules );
		moduleComboBox.setRenderer( new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus )
			{
				// Shows the entry's value, which is the title, instead of the KeyValue itself. A
				// null entry shows as empty text.
				return super.getListCellRendererComponent( list, value != null ? ((KeyValue)value).getValue() : "", index, isSelected, cellHasFocus );
			}
		} );
		List<IdTitle> priorities = new ArrayList<>();
		// Id 0 is placed before the panel's ids 1, 5 and 10, so a task can take its priority from
		// the package.
		priorities.add( new IdTitle( 0, "пакета" ) );
		priorities.addAll( parentPanel.priorityItems );
		priorityComboBox.setData( priorities );

		field( "Класс задачи:", className );
		field( "Модуль:", moduleComboBox );
		field( "Приоритет:", priorityComboBox );
		field( "Параметры:", new JScrollPane( params ) );
		field( "Комментарий:", comment );

		// Builds the key the same way the module list does. Plugin 7 gives "p7" and module 3 gives
		// "3". If no entry matches, the combo box keeps its default selection.
		String module = (data.isPlugin() ? "p" : "") + data.getModuleId();
		parentPanel.modules.stream().filter( item -> item.getKey().equals( module ) ).findFirst().ifPresent( moduleComboBox::setSelectedItem );
		// Priority 5 selects "Обычный". A stored value outside 0, 1, 5 and 10 leaves the default
		// selection.
		priorities.stream().filter( item -> item.getId() == data.getPriority() ).findFirst().ifPresent( priorityComboBox::setSelectedItem );
		className.setText( data.getClassName() );
		params.setText( data.getParams() );
		comment.setText( data.getComment() );
	}

	private void field( String title, JComponent component )
	{
		// Each call adds two components, a label and a field, so half the component count is the
		// next row. On the third call 4 components already exist, which gives row 2. The panel
		// must be empty before the first call.
		int row = panel.getComponentCount() / 2;
		// The label sits in column 0 and does not grow. The field in column 1 has weight 1 and
		// fills the width horizontally.
		panel.add( new JLabel( title ), new GridBagConstraints( 0, row, 1, 1, 0, 0, GridBagConstraints.NORTHEAST,
			GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		panel.add( component, new GridBagConstraints( 1, row, 1, 1, 1, 0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 5 ), 0, 0 ) );
	}

	@Override
	public boolean doApply()
	{
		// A blank class name is rejected with a message, and the data is left unchanged.
		if( Utils.isBlankString( className.getText() ) )
		{
			ClientUtils.showErrorMessageDialog( "Укажите класс задачи" );
			return false;
		}

		// With no module selected the key falls back to "0", meaning a non-plugin module with id
		// 0. The key "p12" gives plugin true and id 12. A non-numeric key gives id 0 through the
		// parse default.
		String module = moduleComboBox.getSelectedItem() != null ? ((KeyValue)moduleComboBox.getSelectedItem()).getKey() : "0";
		boolean plugin = module.startsWith( "p" );
		// The class name is trimmed, but params and comment are stored exactly as typed.
		data.setClassName( className.getText().trim() )
			.setPlugin( plugin )
			.setModuleId( Utils.parseInt( plugin ? module.substring( 1 ) : module, 0 ) )
			.setPriority( ((IdTitle)priorityComboBox.getSelectedItem()).getId() )
			.setParams( params.getText() )
			.setComment( comment.getText() );
		return true;
	}
}
