package ru.seltevo.bgbilling.kernel.contract.script.common.bean;

/**
 * Результат дополнительного действия договора: отчёт выполнившего его обработчика.
 */
public class AdditionalContractActionResult
{
	/**
	 * Text reported by the handler; null until setReport is called.
	 */
	private String report;

	public String getReport()
	{
		return report;
	}

	public void setReport( String report )
	{
		this.report = report;
	}
}
