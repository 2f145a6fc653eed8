/*
 * Web service endpoint that saves a telephony account for the module held in moduleId, which is
 * inherited from AbstractService. The save goes through VoiceAccountDao.update on the service
 * connection, wrapped in tryCall.
 */
package ru.seltevo.bgbilling.modules.voice.server.service;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.modules.voice.common.bean.VoiceAccount;
import ru.seltevo.bgbilling.modules.voice.common.service.VoiceAccountService;
import ru.seltevo.bgbilling.modules.voice.server.bean.VoiceAccountDao;

/**
 * Аккаунты телефонии договоров модуля.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.modules.voice.common.service.VoiceAccountService")
public class VoiceAccountServiceImpl
	extends AbstractService
	implements VoiceAccountService
{
	@Override
	public void voiceAccountUpdate( VoiceAccount voiceAccount )
		throws BGException
	{
		// Whether the row is inserted or updated is decided inside the DAO's update, not here.
		tryCall( () -> new VoiceAccountDao( getConnection(), moduleId ).update( voiceAccount ) );
	}
}
