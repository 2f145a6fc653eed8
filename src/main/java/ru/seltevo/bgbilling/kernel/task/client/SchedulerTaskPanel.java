/*
 * Shows the scheduler's package tasks in a table and sends every user command through the named
 * actions "refresh", "new", "edit" and "delete". The "refresh" action reloads the shared `modules`
 * list before the table data, and TaskDependentEditor later reads both `modules` and
 * `priorityItems` from this panel. Opening the tab runs init, then setData, then "refresh".
 * Editing works on the selected row object and reloads the table when the editor returns no data.
 * Deleting needs a confirmation and then reloads the table.
 */
package ru.seltevo.bgbilling.kernel.task.client;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.kernel.task.common.bean.PackageTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.TaskStatus;
import ru.seltevo.bgbilling.kernel.task.common.service.SchedulerService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

/**
 * Вкладка плановых заданий планировщика: таблица заданий (расписание, период, статус, задачи);
 * задание создаётся и редактируется в {@link TaskEditor}, удаляется после подтверждения.
 */
public class SchedulerTaskPanel
	extends BGTabPanel
{
	/**
	 * Passed to the superclass as this tab's identifier.
	 */
	public static final String TAB_ID = "scheduler";

	/**
	 * Приоритеты заданий и задач (приоритеты потока Java).
	 */
	final List<IdTitle> priorityItems = List.of( new IdTitle( 1, "Низкий" ), new IdTitle( 5, "Обычный" ), new IdTitle( 10, "Высокий" ) );

	/**
	 * Модули, в которых исполняются задачи: ключ - код модуля (у плагина - с "p" впереди), значение -
	 * название.
	 */
	final List<KeyValue> modules = new ArrayList<>();

	/**
	 * The order of the addColumn calls fixes the column indexes used in getValue: schedule is 1,
	 * period is 2, status is 3, tasks is 4 and comment is 5, with the id column added first.
	 * Status, comment and id are left to super.getValue.
	 */
	private BGTableModel<PackageTaskData> model = new BGTableModel<PackageTaskData>( "scheduler" )
	{
		@Override
		protected void initColumns()
		{
			addColumnId();
			addColumn( "Расписание", 150, 250, -1, "schedule", false );
			addColumn( "Период", 150, 150, 200, "period", false );
			addColumn( "Статус", 80, 80, 120, "taskStatus", true );
			addColumn( "Задачи", 150, 300, -1, "dependentTasks", false );
			addColumn( "Комментарий", 100, 200, -1, "comment", false );
		}

		@Override
		public Object getValue( PackageTaskData val, int column )
			throws Exception
		{
			switch( column )
			{
				case 1:
					// Each schedule mask is unpacked to text, and an empty result is shown as "*".
					// For example, an empty month part is shown as "мес.: *".
					return "мес.: " + any( Utils.unpackValues( val.getMonth(), 1 ) ) + "; дни: " + any( Utils.unpackValues( val.getDay(), 1 ) )
						   + "; дни нед.: " + any( Utils.unpackValues( val.getDayOfWeek(), 1 ) ) + "; ч: " + any( Utils.unpackValues( val.getHour(), 0 ) )
						   + "; мин: " + any( Utils.unpackValues( val.getMin(), 0 ) );
				case 2:
					// A task with no period shows an empty cell instead of failing.
					return val.getPeriod() == null ? "" : TimeUtils.formatPeriod( val.getPeriod() );
				case 4:
					// Each task is shown by its title, or by its class name when the title is
					// null, and the names are joined with "; ". For example, a task titled "A" and
					// an untitled task of class x.Y give "A; x.Y".
					return val.getDependentTasks() == null ? "" : val.getDependentTasks().stream()
						.map( task -> task.getTitle() != null ? task.getTitle() : task.getClassName() ).collect( Collectors.joining( "; " ) );
				default:
					return super.getValue( val, column );
			}
		}
	};
	private BGUTable table;

	public SchedulerTaskPanel()
	{
		super( TAB_ID, "Планировщик заданий" );
	}

	/**
	 * Expects a non-null string and turns only the empty string into "*".
	 */
	private static String any( String values )
	{
		return values.isEmpty() ? "*" : values;
	}

	@Override
	protected void jbInit()
	{
		setLayout( new BorderLayout() );
		table = new BGUTable( model );
		// A mouse click handled here runs the same "edit" action as the menu command.
		BGSwingUtilites.handleLDMouseClicked( table, e -> performAction( "edit" ) );
		add( BGSwingUtilites.wrapBorder( new JScrollPane( table ), " Плановые задания " ), BorderLayout.CENTER );
	}

	@Override
	protected void initActions()
	{
		new BGActionRefresh( this, e -> {
			// The new module list is built completely before `modules` is cleared. If moduleList
			// fails, the old entries stay. Keys here are the module id as plain text with no "p"
			// prefix.
			List<KeyValue> list = new ArrayList<>();
			for( BGModule module : getContext().getPort( ModuleService.class ).moduleList() )
			{
				list.add( new KeyValue( String.valueOf( module.getId() ), module.getTitle() ) );
			}
			modules.clear();
			modules.addAll( list );
			// Table data is loaded after the modules, so an editor opened from the refreshed table
			// sees the current module list.
			model.setData( getSchedulerService().getPackageTasks() );
		} );

		// A new task starts with status ENABLE and all other fields at their defaults.
		new BGActionNew( this, e -> new TaskEditor( "Новое задание", new PackageTaskData().setTaskStatus( TaskStatus.ENABLE ), this ).open() );

		new BGActionEdit( this, e -> {
			// Null means no row is selected, and the user is asked to pick one.
			PackageTaskData task = model.getSelectedRow();
			if( task == null )
			{
				ClientUtils.showErrorMessageDialog( "Выберите задание" );
				return;
			}
			TaskEditor editor = new TaskEditor( "Задание #" + task.getId(), task, this );
			editor.open();
			// отменённая правка могла изменить список задач задания
			if( editor.getData() == null )
			{
				performAction( "refresh" );
			}
		} );

		new BGActionDelete( this, e -> {
			PackageTaskData task = model.getSelectedRow();
			// With no selection, delete does nothing and shows no message, unlike edit.
			if( task != null && ClientUtils.confirmDelete( "Задание #" + task.getId() ) )
			{
				getSchedulerService().deleteTask( task.getId() );
				// Reloads the table from the server so the deleted row disappears.
				performAction( "refresh" );
			}
		} );
	}

	/**
	 * При открытии вкладки загружаются задания.
	 */
	@Override
	public void init( String module, int mid )
	{
		super.init( module, mid );
		// Loads the task list as soon as the tab is initialised.
		setData();
	}

	public SchedulerService getSchedulerService()
	{
		// Looks up the service from the context on every call instead of keeping it.
		return getContext().getPort( SchedulerService.class );
	}

	@Override
	public void setData()
	{
		performAction( "refresh" );
	}

	@Override
	public void newItem()
	{
		performAction( "new" );
	}

	@Override
	public void editItem()
	{
		performAction( "edit" );
	}

	@Override
	public void deleteItem()
	{
		performAction( "delete" );
	}
}
