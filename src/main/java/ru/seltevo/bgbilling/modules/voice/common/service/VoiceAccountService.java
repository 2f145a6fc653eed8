package ru.seltevo.bgbilling.modules.voice.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.voice.common.bean.VoiceAccount;

/**
 * Аккаунты телефонии договоров модуля.
 */
@WebService
public interface VoiceAccountService
{
	/**
	 * Сохраняет аккаунт (код 0 - новый).
	 */
	@WebMethod
	void voiceAccountUpdate( @WebParam(name = "voiceAccount") VoiceAccount voiceAccount )
		throws BGException;
}
