package ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean;

import java.math.BigDecimal;

/**
 * Режим автоплатежа, доступный договору, с его суммами и их пределами; он же - выбор клиента,
 * который записывается в автоплатеж ({@link #toAutopayment(Autopayment)}).
 */
public abstract class ContractAutopaymentMode
{
	private AutopaymentMode mode;

	public AutopaymentMode getMode()
	{
		return mode;
	}

	public void setMode( AutopaymentMode mode )
	{
		this.mode = mode;
	}

	/**
	 * Записывает режим, сумму и параметры режима в автоплатеж.
	 */
	public abstract void toAutopayment( Autopayment autopayment );

	/**
	 * Платёж раз в неделю или в месяц: день недели (или месяца) и сумма в пределах от sumMin до
	 * sumMax.
	 */
	public static class ContractAutopaymentModePeriodic
		extends ContractAutopaymentMode
	{
		private int day;
		private BigDecimal sum;
		private BigDecimal sumMin;
		private BigDecimal sumMax;

		public int getDay()
		{
			return day;
		}

		public void setDay( int day )
		{
			this.day = day;
		}

		public BigDecimal getSum()
		{
			return sum;
		}

		public void setSum( BigDecimal sum )
		{
			this.sum = sum;
		}

		public BigDecimal getSumMin()
		{
			return sumMin;
		}

		public void setSumMin( BigDecimal sumMin )
		{
			this.sumMin = sumMin;
		}

		public BigDecimal getSumMax()
		{
			return sumMax;
		}

		public void setSumMax( BigDecimal sumMax )
		{
			this.sumMax = sumMax;
		}

		/**
		 * Параметры режима: autopayment.mode.week.day и autopayment.mode.week.sum (для месяца -
		 * month).
		 */
		@Override
		public void toAutopayment( Autopayment autopayment )
		{
			// The key prefix follows the lowercase enum name. For example, a mode named WEEK gives
			// "autopayment.mode.week.". Renaming an AutopaymentMode constant therefore changes the
			// stored keys. A null mode throws NullPointerException here.
			String prefix = "autopayment.mode." + getMode().name().toLowerCase() + ".";
			// modeData is newline-separated key=value lines. A null day sum is written as the text
			// "null".
			autopayment.setMode( getMode() )
				.setSum( sum )
				.setModeData( prefix + "day=" + day + "\n" + prefix + "sum=" + sum );
		}
	}

	/**
	 * Платёж по мере необходимости в пределах сумм за день, неделю и месяц, каждая - не больше
	 * своего максимума.
	 */
	public static class ContractAutopaymentModeAuto
		extends ContractAutopaymentMode
	{
		private BigDecimal daySum;
		private BigDecimal daySumMax;
		private BigDecimal weekSum;
		private BigDecimal weekSumMax;
		private BigDecimal monthSum;
		private BigDecimal monthSumMax;

		public BigDecimal getDaySum()
		{
			return daySum;
		}

		public void setDaySum( BigDecimal daySum )
		{
			this.daySum = daySum;
		}

		public BigDecimal getDaySumMax()
		{
			return daySumMax;
		}

		public void setDaySumMax( BigDecimal daySumMax )
		{
			this.daySumMax = daySumMax;
		}

		public BigDecimal getWeekSum()
		{
			return weekSum;
		}

		public void setWeekSum( BigDecimal weekSum )
		{
			this.weekSum = weekSum;
		}

		public BigDecimal getWeekSumMax()
		{
			return weekSumMax;
		}

		public void setWeekSumMax( BigDecimal weekSumMax )
		{
			this.weekSumMax = weekSumMax;
		}

		public BigDecimal getMonthSum()
		{
			return monthSum;
		}

		public void setMonthSum( BigDecimal monthSum )
		{
			this.monthSum = monthSum;
		}

		public BigDecimal getMonthSumMax()
		{
			return monthSumMax;
		}

		public void setMonthSumMax( BigDecimal monthSumMax )
		{
			this.monthSumMax = monthSumMax;
		}

		/**
		 * Сумма автоплатежа - ограничение за день; ограничения за день, неделю и месяц - в
		 * параметрах режима autopayment.mode.auto.day.sum, week.sum и month.sum.
		 */
		@Override
		public void toAutopayment( Autopayment autopayment )
		{
			// The mode is always AUTO, whatever getMode() holds. The autopayment sum is the day
			// limit, not the week or month limit.
			autopayment.setMode( AutopaymentMode.AUTO )
				.setSum( daySum )
				.setModeData( "autopayment.mode.auto.day.sum=" + daySum
							  + "\nautopayment.mode.auto.week.sum=" + weekSum
							  + "\nautopayment.mode.auto.month.sum=" + monthSum );
		}
	}
}
