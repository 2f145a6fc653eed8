package ru.seltevo.bgbilling.kernel.table.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.Page;

/**
 * Выборка таблицы с сервера: заголовки столбцов, строки (значения столбцов текстом) и страница с
 * числом записей и страниц всей выборки.
 */
public class BGUTableData
{
	/**
	 * The defaults are empty lists, so a fresh object shows as an empty table.
	 */
	private List<String> columns = new ArrayList<>();
	private List<Row> rows = new ArrayList<>();
	/**
	 * null means no paging info; the client then leaves the pager and count unchanged.
	 */
	private Page page;

	/**
	 * Строка выборки.
	 */
	public static class Row
	{
		/**
		 * Values are in the order of columns, one per column.
		 */
		private List<String> values = new ArrayList<>();

		public List<String> getValues()
		{
			return values;
		}

		public void setValues( List<String> values )
		{
			this.values = values;
		}
	}

	public List<String> getColumns()
	{
		return columns;
	}

	public void setColumns( List<String> columns )
	{
		this.columns = columns;
	}

	public List<Row> getRows()
	{
		return rows;
	}

	public void setRows( List<Row> rows )
	{
		this.rows = rows;
	}

	public Page getPage()
	{
		return page;
	}

	public void setPage( Page page )
	{
		this.page = page;
	}
}
