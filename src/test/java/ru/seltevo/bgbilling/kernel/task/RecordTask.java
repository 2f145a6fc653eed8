package ru.seltevo.bgbilling.kernel.task;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import ru.seltevo.bgbilling.kernel.task.server.bean.RunTask;

/**
 * A task the tests ship, scheduled by its name or queued as it is: each run records "params@module"
 * and writes its params into module_config of module -1 on the runner's connection; params "fail"
 * then throws, params "wait" waits for {@link #release}.
 */
public class RecordTask
	extends RunTask
{
	private static final long serialVersionUID = 1L;

	/**
	 * Shared by all tests and never cleared, so tests check for an entry rather than counting
	 * them.
	 */
	static final List<String> runs = new CopyOnWriteArrayList<>();

	/**
	 * The latch has a count of 1; once counted down it stays open, so "wait" blocks at most once
	 * per JVM.
	 */
	static final CountDownLatch release = new CountDownLatch( 1 );

	private String uniqueKeyQueue;
	private String uniqueKeyParallel;

	/**
	 * Used when the task is made from its class name.
	 */
	public RecordTask()
	{
	}

	RecordTask( String params, String uniqueKeyQueue, String uniqueKeyParallel )
	{
		setParams( params );
		this.uniqueKeyQueue = uniqueKeyQueue;
		this.uniqueKeyParallel = uniqueKeyParallel;
	}

	@Override
	public String getDescription()
	{
		return "Запись " + getParams();
	}

	@Override
	public String getUniqueKeyQueue()
	{
		return uniqueKeyQueue;
	}

	@Override
	public String getUniqueKeyParallel()
	{
		return uniqueKeyParallel;
	}

	@Override
	public void run( Connection con )
		throws Exception
	{
		// Recorded before the write and the throw, so a failing run is still listed.
		runs.add( getParams() + "@" + getModuleId() );
		// REPLACE keeps one row per params. It is written before "fail" throws, so the row shows
		// whether the runner rolled back.
		try( PreparedStatement ps = con.prepareStatement( "REPLACE INTO module_config (mid, param, value) VALUES (-1, ?, ?)" ) )
		{
			ps.setString( 1, getParams() );
			ps.setInt( 2, getModuleId() );
			ps.executeUpdate();
		}
		if( "fail".equals( getParams() ) )
		{
			throw new IllegalStateException( "fail" );
		}
		if( "wait".equals( getParams() ) )
		{
			release.await();
		}
	}
}
