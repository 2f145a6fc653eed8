package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.SQLException;

import ru.seltevo.bgbilling.kernel.contract.config.server.bean.ContractModuleConfigDao;
import ru.seltevo.bgbilling.server.util.PswdGen;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Утилиты договоров.
 */
public class ContractUtils
{
	/**
	 * Проверяет пароль договора и его повтор по правилам паролей из настроек ({@link PswdGen}:
	 * длина и допустимые символы), теми же, что и при смене пароля сервисом договоров. Пароль
	 * проверяется без начальных и конечных пробелов, так как сохраняется без них.
	 *
	 * @return текст ошибки или null, если пароль подходит.
	 */
	public static String checkPassword( Setup setup, String pswd1, String pswd2 )
	{
		int passwordMin = PswdGen.getPasswordLengthMin( setup );
		int passwordMax = PswdGen.getPasswordLengthMax( setup );
		String passwordChars = PswdGen.getPasswordChars( setup );

		// An empty first password gets the length message rather than the mismatch message, so the
		// length limits are shown even when both fields are empty.
		if( Utils.isEmptyString( pswd1 ) )
		{
			return "Длина пароля должна быть от " + passwordMin + " до " + passwordMax + " символов!";
		}

		// The repeat must match character for character, surrounding spaces included, because
		// trimming happens only after this check. A null repeat counts as a mismatch.
		if( !pswd1.equals( pswd2 ) )
		{
			return "Пароли не совпадают!";
		}

		String pswd = pswd1.trim();
		// Both limits are inclusive: with a minimum of 6 and a maximum of 12, trimmed lengths 6
		// through 12 pass. A password of only spaces trims to length 0 and fails here whenever the
		// minimum is above 0.
		if( pswd.length() < passwordMin || pswd.length() > passwordMax )
		{
			return "Длина пароля должна быть от " + passwordMin + " до " + passwordMax + " символов!";
		}

		// The message lists the whole allowed character set so the user can see what may be used.
		if( !PswdGen.checkChars( pswd, passwordChars ) )
		{
			return "Пароль должен состоять из следующих символов: " + passwordChars;
		}

		return null;
	}

	/**
	 * Сохраняет адрес плательщика (e-mail или телефон для чека) договора в настройках договора
	 * модуля moduleId (ключ customerAddress); пустой адрес не сохраняется.
	 *
	 * @return сохранённый адрес договора или null
	 */
	public static String saveCustomerAddress( Connection con, int moduleId, int contractId, String customerAddress )
		throws SQLException
	{
		ContractModuleConfigDao contractModuleConfigDao = new ContractModuleConfigDao( con, moduleId );
		// A blank address leaves the stored value as it was. The method still returns the stored
		// value, which may be null, so callers get the current address either way.
		if( Utils.notBlankString( customerAddress ) )
		{
			contractModuleConfigDao.update( contractId, "customerAddress", customerAddress.trim() );
		}
		// The address is read back rather than returned from the argument, so the result is the
		// stored, trimmed form: " 123 " comes back as "123".
		return contractModuleConfigDao.get( contractId, "customerAddress" );
	}
}
