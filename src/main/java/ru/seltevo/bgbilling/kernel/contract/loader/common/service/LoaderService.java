package ru.seltevo.bgbilling.kernel.contract.loader.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.IdTitle;

/**
 * Загрузка данных договоров из файлов: шаблоны договоров и утилиты загрузки.
 */
@WebService
public interface LoaderService
{
	/**
	 * Коды и названия шаблонов договоров (без скрытых).
	 */
	@WebMethod
	List<IdTitle> getContractPatternList()
		throws BGException;

	/**
	 * Выполняет утилиту загрузки className (наследник LoaderUtil) над данными data с настройками
	 * config.
	 *
	 * @return отчёт утилиты
	 */
	@WebMethod
	String doUtil( @WebParam(name = "className") String className, @WebParam(name = "data") String data,
				   @WebParam(name = "config") String config )
		throws BGException;
}
