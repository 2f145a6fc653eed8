/*
 * Dialog for editing a scheduled package task: its run-time fields (minutes, hours, days of month,
 * days of week, months), period, priority, status and comment, plus an ordered list of dependent
 * tasks. The constructor keeps the parent scheduler panel, which supplies priority items, module
 * names and the scheduler service. doDialogPanel builds a parameters tab and a tasks tab, then
 * setTask copies the data bean into the widgets. The list field taskItems is shared state: the
 * add, delete and drag-and-drop code all change it and then call setTaskData to rebuild the
 * visible list. doApply validates the fields, writes them back into the bean, sends it through the
 * parent's scheduler service and asks the parent to refresh.
 */
package ru.seltevo.bgbilling.kernel.task.client;

import seltevo.billing.module.common.BGComboBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriod;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGToolBar;
import ru.seltevo.bgbilling.client.common.field.BGTextArea;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.PackageTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.TaskStatus;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.action.BGUAction;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.IdTitle;

/**
 * Dialog for task editing
 * 
 */
public class TaskEditor extends BGEditorDialog<PackageTaskData>
{
	private JTextArea commentTextArea;
	private BGUList<TaskDataListItem> taskList;
	private BGControlPanelPeriod periodPanel = new BGControlPanelPeriod();
	private BGUComboBox<IdTitle> priorityComboBox;
	private BGComboBox<TaskStatus> statusComboBox;
	private JTextField min = new JTextField(30);
	private JTextField hh = new JTextField("");
	private JTextField dm = new JTextField("");
	private JTextField dw = new JTextField("");
	private JTextField mm = new JTextField("");
	private SchedulerTaskPanel parentPanel;

	private List<DependentTask> taskItems;

	public TaskEditor(String title, PackageTaskData data, SchedulerTaskPanel parent)
	{
		super(title, data);
		this.parentPanel = parent;
		// A null dependent-task list becomes an empty ArrayList, so add, remove and indexOf later
		// in the class need no null checks.
		this.taskItems = Optional.ofNullable(data.getDependentTasks())
					.orElse(new ArrayList<>());
	}

	public void doDialogPanel()
	{
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.add(getBasePanel(), "Параметры");
		tabbedPane.add(getTasksPanel(), "Задачи");

		// The tabbed pane goes into column 2 of the panel inherited from BGEditorDialog and spans
		// two rows, filling its cell in both directions.
		panel.add(tabbedPane, new GridBagConstraints(2, 0, 1, 2, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

		// setTask writes into the combo boxes, the comment area and the task list, which are only
		// created by the tab-building calls above, so it must run after them.
		setTask();
	}

	/**
	 * Creates and configure base component's for package
	 */
	private JPanel getBasePanel()
	{

		JPanel panel = new JPanel(new GridBagLayout());

		// The left column does not stretch (weightx 0), the run-time panel takes the spare width
		// (weightx 1), and the comment panel in row 1 spans both columns and takes the spare
		// height.
		panel.add(getBaseLeftPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
				GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		panel.add(getRunTimePanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0,
				GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		panel.add(getCommentPanel(), new GridBagConstraints(0, 1, 2, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(10, 5, 5, 5), 0, 0));

		return panel;
	}

	private JPanel getBaseLeftPanel()
	{
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(periodPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		panel.add(getTaskPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
		return panel;
	}

	private JPanel getTaskPanel()
	{

		priorityComboBox = new BGUComboBox<>();
		priorityComboBox.setData(parentPanel.priorityItems);
		// Selecting index 1 as the default assumes priorityItems has at least two entries; setTask
		// replaces this selection when it finds an item whose id matches the bean's priority.
		priorityComboBox.setSelectedIndex(1);

		statusComboBox = new BGComboBox<TaskStatus>();
		statusComboBox.setModel(new DefaultComboBoxModel<TaskStatus>(TaskStatus.values()));
		// Status starts as the first TaskStatus constant until setTask selects the bean's own
		// status.
		statusComboBox.setSelectedIndex(0);

		JPanel panel = new JPanel(new GridBagLayout());

		panel.add(new JLabel("Приоритет:"), new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		panel.add(priorityComboBox, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));

		panel.add(new JLabel("Состояние:"), new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		panel.add(statusComboBox, new GridBagConstraints(1, 3, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));

		return panel;
	}

	private JPanel getRunTimePanel()
	{
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new BGTitleBorder("Время запуска"));

		// Each run-time field holds a text list of values; doApply checks the ranges and converts
		// the text back through Utils.packValues.
		panel.add(new JLabel("Минуты:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		panel.add(min, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));

		panel.add(new JLabel("Часы:"), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		panel.add(hh, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));

		panel.add(new JLabel("Дни месяца:"), new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		panel.add(dm, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));

		panel.add(new JLabel("Дни недели:"), new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		panel.add(dw, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));

		panel.add(new JLabel("Месяцы:"), new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		panel.add(mm, new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
		return panel;
	}

	private JPanel getCommentPanel()
	{
		commentTextArea = new BGTextArea(2, 20);
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JLabel("Комментарий"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
		panel.add(new JScrollPane(commentTextArea), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 0, 0, 0), 0, 0));
		return panel;
	}

	/**
	 * Creates and configure component's for package task
	 */
	private JPanel getTasksPanel()
	{
		BGToolBar toolBar = new BGToolBar(true);

		toolBar.add(new BGUAction("add", "Новая задача", ClientUtils.getIcon("add"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// A fresh DependentTask is opened in its own editor; the task is appended to the
				// end of the list and the view rebuilt only when the editor's getData returns
				// non-null.
				TaskDependentEditor editor = new TaskDependentEditor("Новая задача", new DependentTask(),
						parentPanel);
				editor.open();
				if (editor.getData() != null)
				{
					TaskEditor.this.taskItems.add(editor.getData());
					setTaskData();
				}
			}
		});
		
		toolBar.add(Box.createHorizontalStrut(5));
		
		// The same editAction instance serves this toolbar button and the double-click handler
		// below.
		toolBar.add(editAction);

		toolBar.add(Box.createHorizontalStrut(5));
		
		toolBar.add(new BGUAction("delete", "Удаление задачи", ClientUtils.getIcon("delete"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				TaskDataListItem item = taskList.getSelectedValue();
				if (item == null)
				{
					ClientUtils.showErrorMessageDialog("Выберите задачу");
					return;
				}

				if (ClientUtils.confirmDelete(item.getDependentTask().getTitle()))
				{
					// remove(Object) drops the first element equal to the selected task;
					// setTaskData then rebuilds the wrappers and updates which controls are
					// enabled.
					taskItems.remove(item.getDependentTask());
					setTaskData();
				}
			}
		});

		taskList = new BGUList<>();
		// Dragging with INSERT drop mode lets the user drop between rows; the transfer handler
		// reorders taskItems. Single selection matters because the transferable hands over only
		// the one selected value.
		taskList.setDragEnabled(true);
		taskList.setDropMode(DropMode.INSERT);
		taskList.setTransferHandler(new ListItemTransferHandler());
		taskList.setCellRenderer(new TasksListCellRenrerer());
		taskList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		taskList.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(final MouseEvent e)
			{
				if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e))
				{
					// The event argument is null here; editAction's handler never reads its event.
					editAction.actionPerformed(null);
				}
			}
		});

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(toolBar, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		panel.add(BGSwingUtilites.wrapScrollPane(taskList, 800, 350), new GridBagConstraints(0,
				GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(5, 5, 5, 5), 0, 0));
		return panel;
	}

	public void setTask()
	{
		periodPanel.setPeriod(data.getPeriod());
		commentTextArea.setText(data.getComment());

		// Priority is matched by id; if no item matches, the combo box keeps the default chosen in
		// getTaskPanel.
		for (IdTitle idTitle : parentPanel.priorityItems)
		{
			if (idTitle.getId() == data.getPriority())
			{
				priorityComboBox.setSelectedItem(idTitle);
				break;
			}
		}

		statusComboBox.setSelectedItem(data.getTaskStatus());
		// time fields
		mm.setText(Utils.unpackValues(data.getMonth(), 1));
		dm.setText(Utils.unpackValues(data.getDay(), 1));
		dw.setText(Utils.unpackValues(data.getDayOfWeek(), 1));
		hh.setText(Utils.unpackValues(data.getHour(), 0));
		min.setText(Utils.unpackValues(data.getMin(), 0));

		setTaskData();
	}

	public void setTaskData()
	{
		// The list model is rebuilt from taskItems each time, wrapping every dependent task in a
		// new TaskDataListItem.
		taskList.setData(taskItems.stream().map(TaskDataListItem::new).toList());
		
		// Status and comment can be edited only while at least one dependent task exists; with the
		// comment area disabled, doApply saves an empty comment.
		boolean enable = taskItems.size() > 0;
		statusComboBox.setEnabled(enable);
		commentTextArea.setEnabled(enable);
	}

	@Override
	public boolean doApply() throws Exception
	{
		// At least one dependent task is required; returning false here leaves the bean untouched.
		if (taskItems == null || taskItems.isEmpty())
		{
			ClientUtils.showErrorMessageDialog("Необходимо добавить хотя бы одну задачу");
			return false;
		}

		// The ranges match the second arguments to packValues below: minutes 0–59 and hours 0–23
		// use 0, while days of week 1–7, days of month 1–31 and months 1–12 use 1.
		ClientUtils.checkValues(min, 0, 59);
		ClientUtils.checkValues(hh, 0, 23);
		ClientUtils.checkValues(dw, 1, 7);
		ClientUtils.checkValues(dm, 1, 31);
		ClientUtils.checkValues(mm, 1, 12);

		// Only the minute result goes to the bean without a cast; the other four packed values are
		// narrowed to int.
		data.setMin(Utils.packValues(Utils.toList(min.getText()), 0));
		data.setHour((int) Utils.packValues(Utils.toList(hh.getText()), 0));
		data.setDay((int) Utils.packValues(Utils.toList(dm.getText()), 1));
		data.setDayOfWeek((int) Utils.packValues(Utils.toList(dw.getText()), 1));
		data.setMonth((int) Utils.packValues(Utils.toList(mm.getText()), 1));

		data.setPeriod(periodPanel.getPeriod());
		data.setTaskStatus((TaskStatus) statusComboBox.getSelectedItem());
		// The cast and getId assume a priority is selected, which the default in getTaskPanel
		// provides.
		data.setPriority(((IdTitle) priorityComboBox.getSelectedItem()).getId());
		data.setComment(commentTextArea.isEnabled() ? commentTextArea.getText() : "");
		data.setDependentTasks(taskItems);
		
		// The bean goes to the server first, and the parent panel is refreshed after that so it
		// shows the saved state.
		this.parentPanel.getSchedulerService().updateTask(data);
		this.parentPanel.performAction("refresh");
		return true;
	}

	BGUAction editAction = new BGUAction("edit", "Редактирование задачи", ClientUtils.getIcon("edit"))
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The selected item's own DependentTask object is passed to the editor; with nothing
			// selected the user gets an error message.
			taskList.optSelectedValue().ifPresentOrElse(
					item -> new TaskDependentEditor("Редактор задачи", item.getDependentTask(), parentPanel).open(),
					() -> ClientUtils.showErrorMessageDialog("Выберите задачу"));
		}
	};

	/**
	 * A single panel and its labels are reused for every row; each call to
	 * getListCellRendererComponent overwrites every label and the background, so nothing carries
	 * over from the previous row.
	 */
	public class TasksListCellRenrerer extends DefaultListCellRenderer
	{
		private JPanel panel;
		private JLabel titleLabel;
		private JLabel moduleLabel;
		private JLabel priorityLabel;
		private JLabel statusLabel;
		private JLabel commentLabel;

		public TasksListCellRenrerer()
		{
			panel = new JPanel(new GridBagLayout());
			titleLabel = new JLabel();
			moduleLabel = new JLabel();
			priorityLabel = new JLabel();
			statusLabel = new JLabel();
			commentLabel = new JLabel();

			titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD)
					.deriveFont(titleLabel.getFont().getSize2D() * 1.2f));
			commentLabel.setFont(commentLabel.getFont().deriveFont(Font.ITALIC)
					.deriveFont(commentLabel.getFont().getSize2D() * 1.0f));

			// The secondary labels use the look-and-feel's inactive text colour so that the bold
			// title stands out.
			Color fgColor = UIManager.getColor("TextField.inactiveForeground");

			moduleLabel.setForeground(fgColor);
			priorityLabel.setForeground(fgColor);
			statusLabel.setForeground(fgColor);
			commentLabel.setForeground(fgColor);

			panel.add(titleLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
			panel.add(getPropertyPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 15, 0, 5), 0, 0));
			panel.add(commentLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 20, 5, 5), 0, 0));
		}

		private JPanel getPropertyPanel()
		{
			JPanel panel = new JPanel(new GridBagLayout());
			panel.add(moduleLabel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
			panel.add(statusLabel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 25, 0, 5), 0, 0));
			panel.add(priorityLabel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 25, 0, 5), 0, 0));

			// The property row is transparent so the selection background set on the outer panel
			// shows through it.
			panel.setOpaque(false);

			return panel;
		}

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus)
		{
			DependentTask dependentTask = ((TaskDataListItem) value).getDependentTask();

			// The module key is the module id with a "p" prefix for plugins: a plugin with id 5
			// gives "p5", a module with id 5 gives "5".
			String mid = (dependentTask.isPlugin() ? "p" : "") + dependentTask.getModuleId();

			// With no matching entry in the parent's module list, a fallback KeyValue is used
			// whose value is the raw key, so the row shows the id instead of a name.
			KeyValue module = parentPanel.modules.stream().filter(a -> a.getKey().equals(mid)).findFirst()
					.orElse(new KeyValue("", mid));

			String title = dependentTask.getTitle();

			titleLabel.setText(title == null ? "Не указана" : title);
			moduleLabel.setText((dependentTask.isPlugin() ? "Плагин: " : "Модуль: ") + module.getValue());
			// A dependent task whose priority id matches no item is shown with the fallback title
			// "пакета".
			priorityLabel.setText("Приоритет: "
					+ parentPanel.priorityItems.stream().filter(a -> a.getId() == dependentTask.getPriority())
							.findFirst().orElse(new IdTitle(0, "пакета")).getTitle());

			TaskStatus taskStatus = dependentTask.getTaskStatus();

			statusLabel.setText("Статус: " + ((taskStatus != null) ? taskStatus.getStatusTitle() : "?"));
			// The appended non-breaking space keeps the label text from being empty, so the
			// comment line keeps its height when there is no comment.
			commentLabel.setText(dependentTask.getComment() + "\u00a0");
			panel.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());

			return panel;
		}
	}

	class ListItemTransferHandler extends TransferHandler
	{
		private final DataFlavor localObjectFlavor = new DataFlavor(TaskDataListItem.class, "TaskDataListItem");

		public ListItemTransferHandler()
		{
		}

		@Override
		public int getSourceActions(JComponent c)
		{
			// Only moves are offered, so the list can reorder rows but never copy them.
			return MOVE;
		}

		@Override
		protected Transferable createTransferable(final JComponent component)
		{
			// The transferable ignores the requested flavor and always returns the list's
			// currently selected item.
			return new Transferable()
			{
				@Override
				public boolean isDataFlavorSupported(final DataFlavor flavor)
				{
					return true;
				}

				@Override
				public DataFlavor[] getTransferDataFlavors()
				{
					return new DataFlavor[]
					{ localObjectFlavor };
				}

				@Override
				public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException
				{
					return taskList.getSelectedValue();
				}
			};
		}

		@Override
		public boolean canImport(TransferSupport info)
		{
			return true;
		}

		@Override
		public boolean importData(final TransferHandler.TransferSupport info)
		{
			final JList.DropLocation dropLocation = (JList.DropLocation) info.getDropLocation();
			// The cursor is set back to the default before the move is applied, whether or not it
			// succeeds.
			info.getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			try
			{
				int toIndex = dropLocation.getIndex();
				TaskDataListItem taskDataListItem = (TaskDataListItem) info.getTransferable()
						.getTransferData(localObjectFlavor);
				// The source position is found with indexOf on the dependent task itself, so it is
				// the first element equal to the dragged task.
				int fromIndex = taskItems.indexOf(taskDataListItem.getDependentTask());

				// Moving up: remove first, then insert. Example: in [A,B,C], dragging C (index 2)
				// to drop index 0 gives [A,B], then [C,A,B].
				if (fromIndex > toIndex)
				{
					taskItems.remove(fromIndex);
					taskItems.add(toIndex, taskDataListItem.getDependentTask());
					setTaskData();
				}
				else if (toIndex > fromIndex)
				{
					taskItems.add(toIndex, taskDataListItem.getDependentTask());
					taskItems.remove(fromIndex);
					setTaskData();
				}
				return true;
			}
			catch (final Exception e)
			{
				// Any failure while reading or moving the item is shown to the user, and the drop
				// is reported as not imported.
				ClientUtils.showErrorMessageDialog(e);
				return false;
			}
		}
	}
}
