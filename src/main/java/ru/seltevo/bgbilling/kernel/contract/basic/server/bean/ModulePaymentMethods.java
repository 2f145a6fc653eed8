/*
 * Mutable holder that bundles a payment module with the payment methods it offers a contract, the
 * contract's autopayment data as a key-value map, and the payment mode. Each setter returns this,
 * so the fields can be filled in one chained expression. Nothing is set on construction, so the
 * getters of unset fields return null.
 */
package ru.seltevo.bgbilling.kernel.contract.basic.server.bean;

import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.contract.function.server.bean.PaymentMethod;
import ru.seltevo.bgbilling.kernel.contract.function.server.bean.PaymentMode;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;

/**
 * Модуль приёма платежей договора: его способы оплаты, данные автоплатежа договора и способ
 * проведения оплаты.
 */
public class ModulePaymentMethods
{
	private BGModule bgModule;
	private List<PaymentMethod> paymentMethods;
	/**
	 * Keys and values are free-form; the setter stores the given map reference as is, without
	 * checks.
	 */
	private Map<String, Object> autopaymentData;
	private PaymentMode paymentMode;

	public BGModule getBgModule()
	{
		return bgModule;
	}

	public ModulePaymentMethods setBgModule( BGModule bgModule )
	{
		this.bgModule = bgModule;
		return this;
	}

	public List<PaymentMethod> getPaymentMethods()
	{
		return paymentMethods;
	}

	public ModulePaymentMethods setPaymentMethods( List<PaymentMethod> paymentMethods )
	{
		this.paymentMethods = paymentMethods;
		return this;
	}

	public Map<String, Object> getAutopaymentData()
	{
		return autopaymentData;
	}

	public ModulePaymentMethods setAutopaymentData( Map<String, Object> autopaymentData )
	{
		this.autopaymentData = autopaymentData;
		return this;
	}

	public PaymentMode getPaymentMode()
	{
		return paymentMode;
	}

	public ModulePaymentMethods setPaymentMode( PaymentMode paymentMode )
	{
		this.paymentMode = paymentMode;
		return this;
	}
}
