package ru.seltevo.common.model;

/**
 * Страница выборки: номер страницы (с 1), её размер, число записей и страниц всей выборки.
 */
public class Page
{
	private int pageIndex = 1;
	/**
	 * 0 or less means no paging: toSqlLimit returns the whole selection.
	 */
	private int pageSize;
	private int pageCount;
	private int recordCount;

	public Page()
	{
	}

	public Page( int pageIndex, int pageSize )
	{
		this.pageIndex = pageIndex;
		this.pageSize = pageSize;
	}

	public int getPageIndex()
	{
		return pageIndex;
	}

	public void setPageIndex( int pageIndex )
	{
		this.pageIndex = pageIndex;
	}

	public int getPageSize()
	{
		return pageSize;
	}

	public void setPageSize( int pageSize )
	{
		this.pageSize = pageSize;
	}

	public int getPageCount()
	{
		return pageCount;
	}

	public void setPageCount( int pageCount )
	{
		this.pageCount = pageCount;
	}

	public int getRecordCount()
	{
		return recordCount;
	}

	public void setRecordCount( int recordCount )
	{
		this.recordCount = recordCount;
	}

	/**
	 * Записывает в страницу общее число записей выборки и число страниц; null пропускается.
	 */
	public static void setRecordCount( Page page, int recordCount )
	{
		if( page == null )
		{
			return;
		}
		page.setRecordCount( recordCount );
		// Rounds up: 25 records of size 10 give 3 pages. The long sum keeps values near
		// Integer.MAX_VALUE from overflowing; with no size the count is 1.
		page.setPageCount( page.pageSize > 0 ? (int)( ( (long)recordCount + page.pageSize - 1 ) / page.pageSize ) : 1 );
	}

	/**
	 * Окончание SQL-запроса " LIMIT смещение, размер" для страницы; для null или страницы без
	 * размера - пустая строка (вся выборка).
	 */
	public static String toSqlLimit( Page page )
	{
		if( page == null || page.pageSize <= 0 )
		{
			return "";
		}
		// An index below 1 counts as page 1; page 3 of size 10 gives offset 20. The long product
		// cannot overflow.
		long offset = (long)Math.max( page.pageIndex - 1, 0 ) * page.pageSize;
		return " LIMIT " + offset + ", " + page.pageSize;
	}
}
