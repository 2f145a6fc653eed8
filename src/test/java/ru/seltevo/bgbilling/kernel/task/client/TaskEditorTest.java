/*
 * Drives the scheduler tab of a test client and checks each change against SchedulerService,
 * called as admin on the server. addEditDelete first stores an unrelated package, creates a new
 * one through the dialogs, and compares the stored bit masks with the text typed. It then edits
 * that package, tries an invalid minute, and deletes it after confirmation. packageWithoutTasks
 * checks that an empty package is not saved. masks tests the packing and range checks of the time
 * fields directly.
 */
package ru.seltevo.bgbilling.kernel.task.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.client.TestClient.click;
import static ru.seltevo.bgbilling.client.TestClient.dialog;
import static ru.seltevo.bgbilling.client.TestClient.edt;
import static ru.seltevo.bgbilling.client.TestClient.find;
import static ru.seltevo.bgbilling.client.TestClient.labelled;
import static ru.seltevo.bgbilling.client.TestClient.message;
import static ru.seltevo.bgbilling.client.TestClient.rows;
import static ru.seltevo.bgbilling.client.TestClient.select;
import static ru.seltevo.bgbilling.client.TestClient.waitFor;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.TestClient;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.PackageTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.TaskStatus;
import ru.seltevo.bgbilling.kernel.task.common.service.SchedulerService;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

/**
 * Scheduled tasks in the client: the scheduler tab opened from the menu lists the server's packages;
 * a package is added with its tasks, edited and deleted through TaskEditor; times out of range are
 * refused and nothing is saved.
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class TaskEditorTest
{
	/**
	 * Runs after each test, so a dialog left open by a failed assertion does not stay open for the
	 * next test.
	 */
	@AfterEach
	void close()
		throws Exception
	{
		TestClient.closeDialogs();
	}

	/**
	 * Returns null when no package has the id, which the check after deletion relies on.
	 */
	static PackageTaskData task( int id )
		throws Exception
	{
		return TestServer.admin( SchedulerService.class ).getPackageTasks().stream().filter( t -> t.getId() == id ).findFirst().orElse( null );
	}

	/**
	 * Throws when no package has the comment, unlike the id lookup.
	 */
	static PackageTaskData task( String comment )
		throws Exception
	{
		return TestServer.admin( SchedulerService.class ).getPackageTasks().stream().filter( t -> comment.equals( t.getComment() ) ).findFirst().orElseThrow();
	}

	static void text( JDialog dialog, String label, String text )
		throws Exception
	{
		// Swing components are changed on the event thread. The field is found by its label text.
		edt( () -> {
			labelled( dialog, label, JTextField.class ).setText( text );
			return null;
		} );
	}

	/** Adds a task of the class className in the package dialog. */
	static void addTask( JDialog editor, String className )
		throws Exception
	{
		click( editor, "add" );
		JDialog task = dialog( "Новая задача" );
		edt( () -> {
			find( task, JTextField.class, "className" ).setText( className );
			return null;
		} );
		click( task, "ok" );
		// Waits until the task dialog closes, so the next click reaches the package dialog.
		waitFor( () -> !task.isShowing() );
	}

	@Test
	public void addEditDelete()
		throws Exception
	{
		SchedulerService service = TestServer.admin( SchedulerService.class );
		// Stored with its own comment so task(String) can find it. It is deleted at the end of the
		// test.
		service.updateTask( new PackageTaskData().setMin( 1 ).setPeriod( new Period() ).setTaskStatus( TaskStatus.DISABLE ).setComment( "other" )
			.setDependentTasks( List.of( new DependentTask().setClassName( "ru.seltevo.test.OtherTask" ) ) ) );
		PackageTaskData other = task( "other" );

		BGClient client = TestClient.client();
		SchedulerTaskPanel panel = TestClient.open( SchedulerTaskPanel.TAB_ID, SchedulerTaskPanel.class );
		JTable table = find( panel, JTable.class, null );
		click( client.getContentPane(), "tab.refresh" );
		// A row of another package is selected before "tab.new", yet the dialog that opens is for
		// a new package.
		select( table, 0, other.getId() );

		// a new package: every half hour at 3 a.m. on Mondays and Fridays of May, two tasks, disabled
		int before = service.getPackageTasks().size();
		click( client.getContentPane(), "tab.new" );
		JDialog editor = dialog( "Новое задание" );
		// Minutes and hours start from bit 0, so "0,30" becomes 1 | 1 << 30 and "3" becomes 1 <<
		// 3.
		text( editor, "Минуты:", "0,30" );
		text( editor, "Часы:", "3" );
		// Days of week and months start from bit 1: "1,5" gives 1 | 1 << 4 and "5" gives 1 << 4.
		text( editor, "Дни недели:", "1,5" );
		text( editor, "Месяцы:", "5" );
		addTask( editor, "ru.seltevo.test.FirstTask" );
		addTask( editor, "ru.seltevo.test.SecondTask" );
		edt( () -> {
			labelled( editor, "Состояние:", JComboBox.class ).setSelectedItem( TaskStatus.DISABLE );
			find( editor, JTextArea.class, null ).setText( "client test" );
			return null;
		} );
		click( editor, "ok" );
		waitFor( () -> !editor.isShowing() );

		// Exactly one package was added; the count is compared with the one taken before
		// "tab.new".
		assertEquals( before + 1, service.getPackageTasks().size() );
		PackageTaskData added = task( "client test" );
		assertEquals( 1L | 1L << 30, added.getMin() );
		assertEquals( 1 << 3, added.getHour() );
		assertEquals( 1 | 1 << 4, added.getDayOfWeek() );
		assertEquals( 1 << 4, added.getMonth() );
		// No day of month was typed, and the empty field is stored as the zero mask.
		assertEquals( 0, added.getDay() );
		assertEquals( TaskStatus.DISABLE, added.getTaskStatus() );
		assertEquals( List.of( "ru.seltevo.test.FirstTask", "ru.seltevo.test.SecondTask" ),
			added.getDependentTasks().stream().map( DependentTask::getClassName ).toList() );

		// the table shows it; an edit moves it to 4 a.m.
		select( table, 0, added.getId() );
		// Column 4 shows the package's class names joined with "; ", in the order they were added.
		assertEquals( "ru.seltevo.test.FirstTask; ru.seltevo.test.SecondTask", edt( () -> table.getValueAt( table.getSelectedRow(), 4 ) ) );
		click( client.getContentPane(), "tab.edit" );
		JDialog edit = dialog( "Задание #" + added.getId() );
		// The stored minute mask is shown again as "0,30".
		assertEquals( "0,30", edt( () -> labelled( edit, "Минуты:", JTextField.class ).getText() ) );
		text( edit, "Часы:", "4" );
		click( edit, "ok" );
		waitFor( () -> !edit.isShowing() );
		// Hour "4" becomes 1 << 4, and the edit keeps both tasks.
		assertEquals( 1 << 4, task( added.getId() ).getHour() );
		assertEquals( 2, task( added.getId() ).getDependentTasks().size() );

		// a minute out of range is refused, the dialog stays open and nothing is saved
		select( table, 0, added.getId() );
		click( client.getContentPane(), "tab.edit" );
		JDialog wrong = dialog( "Задание #" + added.getId() );
		text( wrong, "Минуты:", "75" );
		click( wrong, "ok" );
		// The check runs on "ok" before anything is sent. The error names the value and the range
		// 0 to 59.
		assertEquals( "Неверное значение \"75\": допустимы целые от 0 до 59", message() );
		assertTrue( edt( wrong::isShowing ) );
		click( wrong, "cancel" );
		waitFor( () -> !wrong.isShowing() );
		// The minute mask is still the one saved before, so the refused edit wrote nothing.
		assertEquals( 1L | 1L << 30, task( added.getId() ).getMin() );

		// deleted after the confirmation
		select( table, 0, added.getId() );
		click( client.getContentPane(), "tab.delete" );
		// Answers yes to the confirmation shown after "tab.delete".
		TestClient.answer( JOptionPane.YES_OPTION );
		// Waits until no row of the table has the deleted id in column 0.
		waitFor( () -> rows( table, 0 ).stream().noneMatch( row -> row.get( 0 ).equals( added.getId() ) ) );
		assertEquals( null, task( added.getId() ) );
		// Removes the unrelated package, which is only reached when every check above passed.
		service.deleteTask( other.getId() );
	}

	@Test
	public void packageWithoutTasks()
		throws Exception
	{
		BGClient client = TestClient.client();
		TestClient.open( SchedulerTaskPanel.TAB_ID, SchedulerTaskPanel.class );
		int before = TestServer.admin( SchedulerService.class ).getPackageTasks().size();
		click( client.getContentPane(), "tab.new" );
		JDialog editor = dialog( "Новое задание" );
		click( editor, "ok" );
		// Pressing "ok" with no task shows this message. The dialog is then closed with "cancel",
		// and the package count stays the same.
		assertEquals( "Необходимо добавить хотя бы одну задачу", message() );
		click( editor, "cancel" );
		waitFor( () -> !editor.isShowing() );
		assertEquals( before, TestServer.admin( SchedulerService.class ).getPackageTasks().size() );
	}

	@Test
	public void masks()
		throws Exception
	{
		// With base 1, value v sets bit v − 1: "1, 3,5" gives bits 0, 2 and 4, that is 0b10101.
		// Spaces after commas are accepted.
		assertEquals( 0b10101L, Utils.packValues( Utils.toList( "1, 3,5" ), 1 ) );
		assertEquals( "1,3,5", Utils.unpackValues( 0b10101L, 1 ) );
		// Values come back sorted, whatever order they were packed in. An empty mask gives an
		// empty string.
		assertEquals( "0,59", Utils.unpackValues( Utils.packValues( List.of( "59", "0" ), 0 ), 0 ) );
		assertEquals( "", Utils.unpackValues( 0, 1 ) );

		// An empty field passes the 1 to 7 check, and so do the range ends 1 and 7.
		ClientUtils.checkValues( new JTextField( "" ), 1, 7 );
		ClientUtils.checkValues( new JTextField( "1,7" ), 1, 7 );
		for( String wrong : new String[] { "0", "8", "x", "1,8" } )
		{
			// Values out of range, text that is not a number, and a list containing one bad value
			// all throw BGMessageException.
			assertThrows( BGMessageException.class, () -> ClientUtils.checkValues( new JTextField( wrong ), 1, 7 ), wrong );
		}
	}
}
