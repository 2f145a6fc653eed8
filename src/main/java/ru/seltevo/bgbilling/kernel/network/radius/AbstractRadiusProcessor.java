/*
 * Authenticates RADIUS access requests, first by login and, when no login matches and a card
 * module is configured, by prepaid card, which may create and bind a contract. authenticationImpl
 * passes a single errorCode and authOk flag through the steps: lookup, login status, password,
 * contract status, then balance and authorization in a configurable order. Each later step runs
 * only while authOk is still true. A nonzero code is written by executeError to a per-module
 * monthly error table and put into Reply-Message. The final login, contract and code are stored on
 * the RadiusSession, where accessRequestImpl reads them to publish an authentication event built
 * by the subclass.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import seltevo.billing.server.call.bean.Login;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractServiceDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractCreatedEvent;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasList;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffTreeCache;
import ru.seltevo.bgbilling.modules.card.server.bean.Card;
import ru.seltevo.bgbilling.modules.card.server.bean.CardDao;
import ru.seltevo.bgbilling.modules.card.server.bean.CardSeriesManager;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Subclasses supply the two login lookups and the authentication event; the rest of the
 * access-request handling comes from RadiusProcessor.
 */
public abstract class AbstractRadiusProcessor<C extends NasConnection<?>, N extends Nas<C, ?, ?>, P>
    extends RadiusProcessor<C, N, P>
{
	/**
	 * Обязателельно проверять разрешение на использование услуги
	 */
	private final boolean checkService;

	/**
	 * Set when the processor is constructed and reported as uptime by addCommonStatusData.
	 */
	private Date startTime = new Date();

	/**
	 * Конструктор
	 * Читается настройка check.service
	 */
	public AbstractRadiusProcessor(Setup setup, String module, int moduleId, NasList<C, N> nasList)
		throws BGException
	{
		super(setup, module, moduleId, nasList);
		// The module-level check.service wins; the global check.service is only the fallback, and
		// any value above 0 turns the service check on.
		checkService = setup.getModuleSetup(moduleId).getInt("check.service", setup.getInt(
			"check.service", 0)) > 0;
	}

	/**
	 * Выполняет дополнительные проверки
	 */
	protected void checkLoginAndContract(Login login, Contract contract)
	{
		// Проверка существования login
		if (login == null)
		{
			// A null login or contract stops the checks early, so the id and title checks below
			// only run when both are present; none of the checks changes the authentication
			// result.
			getLogger().error("Login is null!!!");
			return;
		}

		// Проверка существования contract
		if (contract == null)
		{
			getLogger().error("Contract is null!!!");
			return;
		}

		// Проверка идентификатора login и contract
		if (login.getId() <= 0)
		{
			getLogger().error("Login id <= 0!");
		}

		if (contract.getId() <= 0)
		{
			getLogger().error("Contract id <= 0");
		}

		if (contract.getTitle() == null)
		{
			getLogger().error("Contract title is NULL!");
		}
	}

	/**
	 * Генерация ошибки и заполнение таблицы логов
	 * @param request запрос
	 * @param response ответ
	 * @param cid идентификатор договора
	 * @param lid идентификатор login
	 */
	protected int executeError(Connection con, N nas, RadiusPacket request, RadiusPacket response,
			final int cid, final int lid, final int errorCode, int log_record_id)
	{
		// атрибут 18 - Reply-Message
		response.setStringAttribute(-1, 18, String.valueOf(errorCode));
		String query = null;
		PreparedStatement ps = null;
		try
		{
			// The table name ends in the current year and month as yyyyMM, so each module gets one
			// error table per month.
			DateFormat dateFormat = new SimpleDateFormat("yyyyMM");
			String table_name = "log_error_" + String.valueOf(moduleId) + "_" +
								dateFormat.format(new GregorianCalendar().getTime());
			// Makes sure this month's table exists before the insert, because the first error of a
			// month targets a new name.
			checkErrorTable(con, table_name);

			query = "INSERT INTO " + table_name +
					" (dt, cid, lid, login, nas_id, nas_port, error_code, log_rec_id) VALUES  " +
					"( NOW(), ?, ?, ?, ?, ?, ?, ? )";

			ps = con.prepareStatement(query);
			ps.setInt(1, cid);
			ps.setInt(2, lid);
			// атрибут 1 - User-Name
			ps.setString(3, request.getStringAttribute(-1, 1, "<null>"));
			ps.setInt(4, nas.getId());
			// атрибут 5 - NAS-Port
			ps.setString(5, String.valueOf(request.getIntAttribute(-1, 5, -1)));
			ps.setInt(6, errorCode);
			ps.setInt(7, log_record_id);
			ps.executeUpdate();
		}
		catch (Exception ex)
		{
			// Failures are printed and swallowed; Reply-Message is already set and the same
			// errorCode is still returned.
			ex.printStackTrace();
		}
		finally
		{
			if (ps != null)
			{
				try
				{
					ps.close();
				}
				catch (SQLException ex)
				{
				}
			}
		}
		return errorCode;
	}

	private void checkErrorTable(Connection con, String table_name)
		throws SQLException
	{
		// Gives the layout used when the monthly table has to be created: time, contract, login,
		// NAS, port, error code and log record, with indexes on dt, cid, lid and nas_id.
		String query = "CREATE TABLE " + table_name +
					   "( dt datetime, cid int, lid int,  login char(50), nas_id int, nas_port char(30), error_code int not null, log_rec_id int not null, " +
					   "KEY dt (dt), KEY cid (cid), " +
					   "KEY lid (lid), KEY nas_id (nas_id) )";
		ServerUtils.checkAndCreatePeriodicTableName(con, table_name, query);
	}

	protected abstract Login getLogin(N nas, RadiusPacket req, RadiusPacket res, Connection con,
									  String userName);

	/**
	 * Called after card activation to find the login belonging to the contract that the card is
	 * bound to.
	 */
	protected abstract Login getLogin(Connection con, int contractId, Card card);

	@Override
	protected void accessRequestImpl(final RadiusListenerWorker<N> req, final N nas,
					 				 final RadiusPacket request, final RadiusPacket response,
					 				 final Date contextId, RadiusSession<N, P> radiusSession,
					 				 int logRecordId, final ConnectionSet connectionSet)
	{
		super.accessRequestImpl(
			req, nas, request, response, contextId, radiusSession, logRecordId, connectionSet);

		// Runs after the base class has filled in the response, so the code read here is the final
		// reply code.
		final byte result = response.getCode();
		if (result == 2 ||
			result == 3)
		{
			// аутентифицированный и авторизованный доступ или ошибка аутентификации/авторизации
			if (radiusSession.login != null && radiusSession.contract != null)
			{
				try
				{
					// Fires only when authentication left both login and contract on the session,
					// which also happens when a later check such as the password failed.
					EventProcessor.getInstance().request(newRadiusAuthenticationEvent(
						request, response, radiusSession, logRecordId));
				}
				catch (BGException e)
				{
					getLogger().error(e.getMessage(), e);
				}
			}
		}
	}

	protected abstract LocalEvent newRadiusAuthenticationEvent(final RadiusPacket request,
		final RadiusPacket response, final RadiusSession<N, P> session, final int logRecordId);

	@Override
	protected int authentication(final RadiusListenerWorker<?> req, final N nas,
			 final RadiusSession<N, P> session, final RadiusPacket request,
			 final RadiusPacket response, final ConnectionSet connectionSet, final int log_record_id)
	{
		// Normal authentication always passes realtimeTariff as true.
		return authenticationImpl(req, nas, session, request, response, connectionSet, log_record_id,
								  true);
	}

	protected int authenticationImpl(final RadiusListenerWorker<?> req, final N nas,
									 final RadiusSession<N, P> session, final RadiusPacket request,
									 final RadiusPacket response, final ConnectionSet connectionSet,
									 final int log_record_id, final boolean realtimeTariff)
	{
		Connection con = connectionSet.getConnection();
		Login login = null;
		Contract contract = null;
		boolean authOk = false;
		int errorCode = 0;
		String userName = session.userName;
		ModuleSetup moduleSetup = setup.getModuleSetup(moduleId);
		// A value of -1 or below turns off the card fallback, so an unknown user name ends with
		// code 14.
		int cardModuleId = moduleSetup.getInt("card.module.id", -1);

		getLogger().debug("Finding login..");
		// Lookup and card activation are serialized on this processor, so two concurrent requests
		// cannot both find the same card unbound and each create a contract.
		synchronized (this)
		{
			login = getLogin(nas, request, response, con, userName);
			if (login != null)
			{
				try
				{
					contract = ContractDao.getContract(con, login.getContractId());
					authOk = true;
				}
				catch (Exception ex)
				{
					logError(ex);
					// A login whose contract cannot be loaded fails with code 14, just like an
					// unknown login.
					errorCode = 14;
				}
				getLogger().debug("Login found: " + login.getId());
			}
			else if (login == null && cardModuleId > 0)
			{
				getLogger().debug("Find in cards");
				CardDao cm = new CardDao(con, cardModuleId);
				Card card = null;
				// Only user names that parse to a number above this threshold are looked up as
				// cards; with the default 100000, "123456" is searched and "5000" is not.
				long topNocardLogin = moduleSetup.getLong("top.nocard.login",
														  Long.parseLong("100000"));
				long longUserName = Utils.parseLong(userName);
				if (longUserName > 0 && longUserName > topNocardLogin)
				{
					try
					{
						// A lookup exception leaves card null, which is then reported as code 14.
						card = cm.findCard(userName);
					}
					catch (Exception ex)
					{
					}
				}
				if (card == null)
				{
					getLogger().debug("Card not found");
					errorCode = 14;
				}
				else
				{
					getLogger().debug("Card found, checking..");
					// The card checks run in this order: period, status 0, status 3, whether this
					// NAS may activate it, then the PIN, so the first failure decides the code.
					if (!card.checkPeriod(new Date()))
					{
						getLogger().debug("Card expired");
						errorCode = 8;
					}
					else if (card.getStatus() == 0)
					{
						getLogger().debug("Card lock");
						errorCode = 9;
					}
					else if (card.getStatus() == 3)
					{
						getLogger().debug("Card activated for balance");
						errorCode = 10;
					}
					else if (!nas.canActivateCard(card))
					{
						getLogger().debug("Cant't activate card at this NAS");
						errorCode = 17;
					}
					else
					{
						// The card's PIN is checked against the request in the same way as a login
						// password.
						boolean pinResultOK = session.checkPassword(nas, request, response,
								card.getCardPinCode(), nas.getSecret(),
								request.authenticator);
						if(!pinResultOK)
						{
						    getLogger().debug("Card error [ bad pin-code ]");
						    errorCode = 1;
						}
						else
						    authOk = true;
					}

					if (card != null && authOk)
					{
						// Status 1 creates a new contract from the card's pattern; the contract
						// title can use the card code and series title.
						if (card.getStatus() == 1)
						{
							try (ContractDao contractDao = new ContractDao(con, 0))
							{
								Map<String, Object> titleParams = new HashMap<>(4);

								CardSeriesManager csm = new CardSeriesManager(con, cardModuleId);
								String cs = csm.getSeriesTitle(card.getSeriesId());

								titleParams.put("card", card.getCardCode());
								titleParams.put("card_series", cs);

								ContractCreateData data = new ContractCreateData()
									.setPatternId(card.getPatternId())
									.setDateFrom(new Date())
									.setPassword(card.getCardPinCode())
									.setTitleParams(titleParams);

								// The id of the new contract is reloaded through getContract, so
								// the rest of the flow works with a full Contract.
								final int contractId = contractDao.createFromPattern(data, true).getId();
								contract = ContractDao.getContract(con, contractId);
							}
							catch(Exception e)
							{
								e.printStackTrace();
								errorCode = 8;
								authOk = false;
							}
							if (contract != null)
							{
								card.setContractId(contract.getId());

								try
								{
									// Binds the card to the contract as of now and marks it
									// activated with status 2; this matches the branch below,
									// which reuses the contract on later logins.
									cm.addCardToContract(con, new GregorianCalendar(), card, contract.getId());
									cm.activated(card, 2);

									// Announces the new contract with the card's pattern id before
									// the login for it is fetched.
									EventProcessor.getInstance().request(new ContractCreatedEvent(contract, 0, card.getPatternId()));

									login = getLogin(con, contract.getId(), card);
									authOk = true;
								}
								catch (BGException ex)
								{
									logError(ex);
									errorCode = 8;
									authOk = false;
								}
							}
						}
						else if (card.getStatus() == 2 &&
								 card.getType() == 1)
						{
							// A card already activated as status 2 with type 1 logs in through the
							// contract it was bound to earlier.
							try
							{
								contract = ContractDao.getContract(con, card.getContractId());
								login = getLogin(con, contract.getId(), card);
								authOk = true;
							}
							catch (Exception ex)
							{
								logError(ex);
								errorCode = 8;
								authOk = false;
							}
						}
						else
						{
							// Any other status or type combination is refused with code 8.
							errorCode = 8;
							authOk = false;
						}

					}
				}
			}
			else
			{
				// No login was found and the card fallback is disabled.
				authOk = false;
				errorCode = 14;
			}
		}

		if (authOk)
			checkLoginAndContract(login, contract);

		if (authOk)
		{
			getLogger().debug("Checking access allow...");
			// A login whose status is false is rejected with code 26 before its password is
			// checked.
			if (!login.getStatus())
			{
				getLogger().debug("Login access deny...");
				errorCode = 26;
				authOk = false;
			}
		}

		if (authOk)
		{
			session.login = login;
			getLogger().debug("Checking password...");
			if (!session.checkPassword(nas, request, response, login.getPswd(), nas.getSecret(),
									   request.authenticator))
			{
				getLogger().debug("Login password error");
				errorCode = 2;
				authOk = false;
			}
		}

		// проверка активного статуса договора
		if (authOk)
		{
			getLogger().debug("Checking contract status");
			// The contract status must count as active for this module, otherwise code 33.
			if (!StatusCache.getInstance().isModuleActiveStatus(moduleId, contract.getStatus()))
			{
				getLogger().debug("Contract not open...");
				errorCode = 33;
				authOk = false;
			}
		}

		if (authOk)
		{
			// check.balance.last only changes the order: balance first by default, or
			// authorization first when true; both must return 0.
			final boolean checkBalanceLast = moduleSetup.getBoolean(
				"check.balance.last", false);
			if (!checkBalanceLast)
			{
				errorCode = checkBalance(con, contract, errorCode);
				authOk = errorCode == 0;

				if (authOk)
				{
					errorCode = authorization(req, nas, session, request, response, connectionSet,
											  log_record_id, contract, login, userName);
					authOk = errorCode == 0;
				}
			}
			else
			{
				errorCode = authorization(req, nas, session, request, response, connectionSet,
										  log_record_id, contract, login, userName);
				authOk = errorCode == 0;

				if (authOk)
				{
					errorCode = checkBalance(con, contract, errorCode);
					authOk = errorCode == 0;
				}
			}
		}

		if (errorCode != 0)
		{
			// The error row uses 0 for whichever of contract or login is missing.
			int cid = contract != null ? contract.getId() : 0;
			int lid = login != null ? login.getId() : 0;

			executeError(con, nas, request, response, cid, lid, errorCode, log_record_id);
		}

		// These fields are written even on failure, and accessRequestImpl decides from them
		// whether to fire the event.
		if (session != null)
		{
			session.contract = contract;
			session.login = login;
			session.errorCode = errorCode;
		}
		return errorCode;
	}

	private int checkBalance(final Connection con, Contract contract, int errorCode)
	{
		// Проверка финансов
		getLogger().debug("Checking balance...");
		BalanceUtils bu = new BalanceUtils(con);
		// The outgoing balance as of now is compared with the contract's limit: a balance of -50
		// with a limit of 0 compares below, so code 4 results; otherwise the incoming code is
		// returned unchanged.
		BigDecimal summa = bu.getBalanceOut(new Date(), contract.getId());
		BigDecimal limit = contract.getBalanceLimit();
		bu.close();

		if (summa.compareTo(limit) < 0)
			errorCode = 4;

		return errorCode;
	}

	/**
	 * Проверяет, что все услуги в множестве могут быть использованы
	 */
	protected boolean checkService(Connection con, int contractId, Set<Integer> sidSet)
	{
		// When the check is turned off every service set passes, whatever it contains.
		boolean result = false;
		getLogger().debug("checkService = {}", checkService);
		if (!checkService)
			result = true;
		else
		{
			getLogger().debug("Checking services...");
			try
			{
				ContractServiceDao csManager = new ContractServiceDao(con);
				List<ContractService> csList = csManager.getContractServiceList(contractId,
																				new GregorianCalendar());
				for(ContractService cs : csList)
				{
					// The caller's set is changed in place: {1,2,3} with contract services {1,3}
					// is left as {2}, so the result is false.
					sidSet.remove(cs.getServiceId());
				}
			}
			catch (Exception ex)
			{
				logError(ex);
			}
			// After an exception the set is judged as it stands, so any services not yet removed
			// make the check fail.
			result = sidSet.size() == 0;
			if (!result && getLogger().isDebugEnabled())
			{
				getLogger().debug("Not all services allowed...");
				for (int sid : sidSet)
					getLogger().debug(String.valueOf(sid));
			}
		}

		return result;
	}
	
	protected void addCommonStatusData(StringBuilder report)
	{
		// Each part of the status report begins on its own line: uptime since construction,
		// memory, tariff trees in the cache, then the pool status.
		report.append("\n");
		report.append(ServerUtils.uptimeStatus(startTime));
		report.append("\n");
		report.append(Utils.memoryStatusShort());
		report.append("\n");
		report.append("Trees in cache: ");
		report.append(TariffTreeCache.getInstance().getCacheStatus());
		report.append("\n");
		report.append(setup.getPoolStatus());
	}
}
