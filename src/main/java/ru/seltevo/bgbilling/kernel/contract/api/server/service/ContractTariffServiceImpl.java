/*
 * Serves the web-service operations on a contract's tariffs: tariff plan periods, the contract's
 * tariff group, plan changes and cancellations made by the customer, tariff variables, personal
 * tariffs, module lists, tariff counters and the tariff master data. Most public methods wrap
 * their body in tryReturn or tryCall from the base service and reach storage through DAOs built on
 * the service connection. Writes first pass a closed-period check when that check is on for the
 * action. They then change storage and publish a ContractTariffChangedEvent plus a specific event
 * after commit. Customer changes and cancellations first send a request through the
 * EventProcessor, and the default storage changes run only when no handler marked the request
 * processed.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import seltevo.billing.server.BGPaymentModule;
import seltevo.billing.server.tariff.TariffTreeBuilder;

import jakarta.jws.WebService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffChangeData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffCounter;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffEntry;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterDataParam;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffVar;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.PersonalTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService;
import ru.seltevo.bgbilling.kernel.contract.api.server.ContractTariffMasterDataDefaultHandler;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractModuleManager;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffEntryDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffGroupDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffMasterDataHandler;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.PersonalTariffManager;
import ru.seltevo.bgbilling.kernel.contract.label.server.dao.ContractLabelDao;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.CancelTariffEvent;
import ru.seltevo.bgbilling.kernel.event.events.ChangeTariffByTaskEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractTariffDeleteEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractTariffGroupListEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractTariffUpdateEvent;
import ru.seltevo.bgbilling.kernel.event.events.GetChangeTariffDatesEvent;
import ru.seltevo.bgbilling.kernel.event.events.GetTariffListEvent;
import ru.seltevo.bgbilling.kernel.event.events.PersonalTariffDeleteEvent;
import ru.seltevo.bgbilling.kernel.event.events.PersonalTariffUpdateEvent;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffCounterType;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroupTariff;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroupDao;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanDao;
import ru.seltevo.bgbilling.kernel.tariff.server.event.ContractTariffBeforeUpdateEvent;
import ru.seltevo.bgbilling.kernel.tariff.server.event.ContractTariffChangedEvent;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffModuleTree;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffTreeCache;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffTreeNodeHolder;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffTreeNodeMetaData;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.MapHolder;
import ru.seltevo.common.model.Period;

/**
 * Published as a web-service endpoint for the ContractTariffService interface; moduleId, userId
 * and context used below are not declared here and come from AbstractService.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService")
public class ContractTariffServiceImpl
	extends AbstractService
	implements ContractTariffService
{

	/**
	 * DAOs are built on the service connection by the getters below; the DAO methods use them
	 * instead of opening their own connections.
	 */
	private ContractTariffDao contractTariffDao;
	private ContractTariffGroupDao contractTariffGroupDao;
	private ContractTariffEntryDao contractTariffEntryDao;

	private ContractTariffDao getContractTariffDao() {
		return
			Optional
				.ofNullable( contractTariffDao )
				.orElse(
					contractTariffDao = new ContractTariffDao( getConnection() ) );
	}

	private ContractTariffGroupDao getContractTariffGroupDao() {
		return
			Optional
				.ofNullable( contractTariffGroupDao )
				.orElse(
					contractTariffGroupDao = new ContractTariffGroupDao( getConnection() ) );
	}

	private ContractTariffEntryDao getContractTariffEntryDao() {
		return
			Optional
				.ofNullable( contractTariffEntryDao )
				.orElse(
					contractTariffEntryDao = new ContractTariffEntryDao( getConnection() ) );
	}

	/**
	 * The hiddenClosed, entity module and entity filters go straight to the DAO;
	 * contractTariffChangeAvailableMap passes false, 0 and 0 to get all of a contract's tariffs.
	 */
	@Override
	public List<ContractTariff> contractTariffList(int contractId, boolean hiddenClosed, int entityModuleId, int entityId)
		throws BGException
	{
		return tryReturn(
			() -> getContractTariffDao()
				.list( contractId, hiddenClosed, entityModuleId, entityId ) );
	}

	/**
	 * Returns whatever the DAO yields for the id; callers such as contractTariffCancelByCustomer
	 * check the result for null themselves.
	 */
	@Override
	public ContractTariff contractTariffGet(int id)
		throws BGException
	{
		return tryReturn(
			() -> getContractTariffDao()
				.get( id ) );
	}

	/**
	 * Adds the row when its id is below 1 and edits it otherwise, then returns the id read from
	 * the object after the DAO call.
	 */
	@Override
	public int contractTariffUpdate(ContractTariff contractTariff)
		throws BGException
	{
		return
			tryReturn(
				() -> {
					// Handlers of ContractTariffBeforeUpdateEvent can veto the change; a non-null
					// error aborts before any validation or write.
					final ContractTariffBeforeUpdateEvent beforeActivate =
						EventProcessor
							.getInstance()
							.request(
								new ContractTariffBeforeUpdateEvent(
									contractTariff.getContractId(), userId, contractTariff ) );

					if( beforeActivate.getError() != null ) {
						throw new BGMessageException( beforeActivate.getError() );
					}

					// Read before the DAO call so the update event can tell a new row from an edit
					// of an existing one.
					boolean isAdd = contractTariff.getId() < 1;

					// The period bounds are validated before the closed-period check and before
					// anything is written.
					ServerUtils.checkPeriod(
						contractTariff.getPeriod().getDateFrom(),
						contractTariff.getPeriod().getDateTo() );

					Calendar closedDate = null;

					// The closed-period check runs only when it is on for this action, module and
					// user; the stored row supplies the old bounds, which stay null for a new
					// tariff.
					if( (closedDate = ClosedDateChecker.getClosePeriodDateIfChecking( "ActionUpdateContractTariffPlan", moduleId, userId )) != null ) {
						ContractTariff old = getContractTariffDao().get( contractTariff.getId() );
						Date olddate1 = null;
						Date olddate2 = null;
						if( old != null ) {
							olddate1 = old.getPeriod().getDateFrom();
							olddate2 = old.getPeriod().getDateTo();
						}

						ClosedDateChecker.checkDatesForUpdate( closedDate, olddate1, olddate2, contractTariff.getPeriod().getDateFrom(), contractTariff.getPeriod().getDateTo() );

						// Moving an existing row to another plan also checks the span from its old
						// start up to now against the closed date.
						if( old != null && contractTariff.getTariffPlanId() != old.getTariffPlanId() ) {
							ClosedDateChecker.checkDatesForUpdate( closedDate, olddate1, new Date() );
						}
					}

					getContractTariffDao().update( contractTariff );

					// Both events go out only after the transaction commits, so a rolled-back
					// update publishes nothing.
					context.publishAfterCommit( new ContractTariffChangedEvent( contractTariff.getContractId() ) );

					context.publishAfterCommit(
						new ContractTariffUpdateEvent(
							userId, contractTariff.getContractId(), contractTariff, isAdd ) );

					return
						contractTariff.getId();
				} );
	}

	/**
	 * Deletes by id; the closed-period check uses the stored start date, and when no row is found
	 * the check is skipped.
	 */
	@Override
	public void contractTariffDelete(int id)
		throws BGException
	{
		tryCall(
			() -> {
				Calendar closedDate = null;

				if( (closedDate = ClosedDateChecker.getClosePeriodDateIfChecking( "ActionDeleteContractTariffPlan", moduleId, userId )) != null ) {
					ContractTariff tar = getContractTariffDao().get( id );

					if( tar != null ) {
						ClosedDateChecker.checkDatesForDelete( closedDate, tar.getPeriod().getDateFrom() );
					}
				}

				// getAndDelete hands back the removed row, whose contract id both events need.
				final ContractTariff contractTariff =
					getContractTariffDao()
						.getAndDelete( id );

				context.publishAfterCommit(
					new ContractTariffChangedEvent( contractTariff.getContractId() ) );

				context.publishAfterCommit(
					new ContractTariffDeleteEvent(
						userId, contractTariff.getContractId(), id ) );
			} );
	}

	/**
	 * Deletes a tariff object the caller has already loaded. The customer change path uses it when
	 * shortening would leave the old tariff with an empty period. The closed-period check is
	 * repeated against the stored row.
	 */
	private void contractTariffDelete(ContractTariff contractTariff)
		throws BGException
	{
		tryCall(
			() -> {
				Calendar closedDate = null;

				if( (closedDate = ClosedDateChecker.getClosePeriodDateIfChecking( "ActionDeleteContractTariffPlan", moduleId, userId )) != null ) {
					ContractTariff tar = getContractTariffDao().get( contractTariff.getId() );

					if( tar != null ) {
						ClosedDateChecker.checkDatesForDelete( closedDate, tar.getPeriod().getDateFrom() );
					}
				}

				getContractTariffDao()
					.delete(
						contractTariff.getId() );

				context.publishAfterCommit(
					new ContractTariffChangedEvent(
						contractTariff.getContractId() ) );

				context.publishAfterCommit(
					new ContractTariffDeleteEvent(
						userId, contractTariff.getContractId(), contractTariff.getId() ) );
			} );
	}

	/**
	 * Not wrapped in tryReturn. The entries come from the DAO as they are, and this method only
	 * sets the canCancel flag.
	 */
	@Override
	public List<ContractTariffEntry> contractTariffEntryList(int contractId, Date date, int entityMid, int entityId)
		throws BGException
	{
		final List<ContractTariffEntry> result =
			getContractTariffEntryDao()
				.list( contractId, date, entityMid, entityId );

		final Date now = new Date();

		// проставляем можно ли отменить тариф
		for( final ContractTariffEntry e : result ) {
			// если личный, то никак не можно
			if( e.isPersonal() ) {
				continue;
			}

			// Only a tariff that replaced another one and has not started yet can be cancelled,
			// which matches the checks in contractTariffCancelByCustomer.
			if( e.getReplacedFromContractTariffId() > 0 ) {
				if( TimeUtils.dateBefore( now, e.getDateFrom() ) ) {
					e.setCanCancel( true );
				}
			}
		}

		return result;
	}

	/**
	 * Switches a contract tariff to another plan from a given date and returns an optional message
	 * from event handlers, or null.
	 */
	@Override
	public String contractTariffChangeByCustomer(int contractId, ContractTariffChangeData data)
		throws BGException
	{
		return
			tryReturn(
				() -> {
					String message = null;

					final ContractTariff fromContractTariff = contractTariffGet( data.getFromContractTariffId() );

					// A source tariff that belongs to another contract is rejected.
					if( fromContractTariff.getContractId() != contractId ) {
						throw new BGIllegalArgumentException();
					}

					final Date nowDate = new Date();
					// The group comes from the tariff, or from the contract setting when the
					// tariff's group id is negative; the target plan must be active in that group
					// today.
					final TariffGroup tariffGroup = context.getDirectory( TariffGroup.class, 0 ).getDirectoryItem( getTariffGroupId( fromContractTariff ) );
					checkTariffGroup( tariffGroup, data.getToTariffPlanId(), nowDate );

					// A target plan absent from the directory is rejected even when it passed the
					// group check.
					TariffPlan toTariff = context.getDirectory( TariffPlan.class, 0 ).getDirectoryItem( data.getToTariffPlanId() );

					if( toTariff == null ) {
						throw new BGIllegalArgumentException();
					}

					// Handlers of ChangeTariffByTaskEvent may perform the change themselves. An
					// error aborts the call, and a message is handed back to the caller.
					ChangeTariffByTaskEvent event = new ChangeTariffByTaskEvent( userId, contractId, tariffGroup, fromContractTariff, toTariff, data.getFromDate() );

					event = EventProcessor.getInstance().request( event );

					if( Utils.notBlankString( event.getError() ) ) {
						throw new BGMessageException( event.getError() );
					}

					if( Utils.notBlankString( event.getMessage() ) ) {
						message = event.getMessage();
					}

					// Default change: the old tariff ends the day before the new start. If it
					// started on the 10th and the new plan also starts on the 10th, its end
					// becomes the 9th, earlier than its start, so the row is deleted instead of
					// shortened.
					if( !event.isProcessed() && fromContractTariff != null ) {
						fromContractTariff.getPeriod().setDateTo( TimeUtils.getPrevDay( data.getFromDate() ) );

						if( TimeUtils.dateBefore( fromContractTariff.getPeriod().getDateTo(), fromContractTariff.getPeriod().getDateFrom() ) ) {
							contractTariffDelete( fromContractTariff );
						}
						else {
							contractTariffUpdate( fromContractTariff );
						}

						// The new tariff is open-ended from the requested date, keeps the old
						// group id and links back to the old row, and that link is what makes it
						// cancellable later.
						contractTariffUpdate(
							new ContractTariff()
								.setContractId( contractId )
								.setPeriod( new Period( data.getFromDate(), null ) )
								.setComment( data.getComment() )
								.setPosition( tariffGroup.getPos() )
								.setTariffGroupId( fromContractTariff.getTariffGroupId() )
								.setTariffPlanId( data.getToTariffPlanId() )
								.setReplacedFromContractTariffId( fromContractTariff.getId() ) );
					}

					// Published even when a handler processed the change.
					context.publishAfterCommit(
						new ContractTariffChangedEvent( contractId ) );

					return message;
				} );
	}

	/**
	 * Throws when the group is missing or when no plan link of the group both has toTariffPlanId
	 * and a date range covering nowDate; a plan listed only for a past or future range does not
	 * qualify.
	 */
	private void checkTariffGroup(TariffGroup tariffGroup, int toTariffPlanId, Date nowDate)
		throws BGException
	{
		if( tariffGroup == null ) {
			throw new BGMessageException( "Тарифная группа не найдена." );
		}

		boolean toFound = false;

		for( TariffGroupTariff groupTariff : tariffGroup.getPlanList() ) {
			if( TimeUtils.dateInRange( nowDate, groupTariff.getDate1(), groupTariff.getDate2() ) && groupTariff.getId() == toTariffPlanId ) {
				toFound = true;
				break;
			}
		}

		if( !toFound ) {
			throw new BGMessageException( "Целевой тариф не из указанной группы." );
		}
	}

	/**
	 * Maps each contract tariff id to the plan ids it may be switched to; tariffs with no option
	 * get no key at all.
	 */
	@Override
	public MapHolder<Integer, List<Integer>> contractTariffChangeAvailableMap(int contractId)
		throws BGException
	{
		return
			tryReturn(
				() -> {
					final Date now = new Date();

					final Map<Integer, List<Integer>> result = new HashMap<>();

					Directory<TariffGroup> tariffGroupDirectory = context.getDirectory( TariffGroup.class, 0 );

					// False and zero entity filters fetch every tariff of the contract, closed
					// ones included; the open-end test below narrows them.
					List<ContractTariff> contractTariffs = contractTariffList( contractId, false, 0, 0 );

					for( final ContractTariff contractTariff : contractTariffs ) {
						if( getLogger().isDebugEnabled() ) {
							getLogger().debug( "contractTariff = " + contractTariff );

							getLogger().debug( "contractTariff.getDateTo() = " + contractTariff.getPeriod().getDateTo() );

							getLogger().debug( "contractTariff.getDateFrom() = " + contractTariff.getPeriod().getDateFrom() );
						}

						// Only tariffs with no end date that have already started, or have no
						// start, qualify; a tariff with an end date or a future start gets no
						// entry.
						if( contractTariff.getPeriod().getDateTo() == null ) {
							if( contractTariff.getPeriod().getDateFrom() == null || !TimeUtils.dateBefore( now, contractTariff.getPeriod().getDateFrom() ) ) {
								TariffGroup tariffGroup = tariffGroupDirectory.getDirectoryItem( getTariffGroupId( contractTariff ) );

								if( getLogger().isDebugEnabled() ) {
									getLogger().debug( "tariffGroup = " + tariffGroup );
								}

								if( tariffGroup != null ) {
									// Handlers may supply the options. A non-empty list is used as
									// it is, an empty list yields no entry, and only a null list
									// falls back to the group lookup below.
									GetTariffListEvent tariffListEvent = new GetTariffListEvent( contractId, contractTariff, tariffGroup, userId );

									tariffListEvent = EventProcessor.getInstance().request( tariffListEvent );

									if( getLogger().isDebugEnabled() ) {
										getLogger().debug( "tariffListEvent = " + tariffListEvent );
									}

									List<TariffPlan> tariffListFromEvent = tariffListEvent.getTariffList();

									if( getLogger().isDebugEnabled() ) {
										getLogger().debug( "tariffListFromEvent = " + tariffListFromEvent );
									}

									if( tariffListFromEvent != null ) {
										if( tariffListFromEvent.size() > 0 ) {
											List<Integer> ids = new ArrayList<>( tariffListFromEvent.size() );

											if( getLogger().isDebugEnabled() ) {
												getLogger().debug( "(event)contractTariff.getId() = " + contractTariff.getId() );
												getLogger().debug( "(event)ids = " + ids );
											}

											// The list is put into the map before it is filled;
											// both refer to the same object, so the map sees the
											// ids added next.
											result.put( contractTariff.getId(), ids );

											for( TariffPlan tariff : tariffListFromEvent ) {
												ids.add( tariff.getId() );
											}
										}
									}
									else {
										// Fallback: a group plan is offered when it exists, is
										// marked used, differs from the current plan and its group
										// link covers now.
										try( TariffPlanDao tariffPlanDao = new TariffPlanDao( getConnection() ) ) {
											List<Integer> ids = new ArrayList<>();

											for( TariffGroupTariff tariffGroupTariff : Utils.maskNull( tariffGroup.getPlanList() ) ) {
												if( getLogger().isDebugEnabled() ) {
													getLogger().debug( "TariffGroupTariff = " + tariffGroupTariff );

													getLogger().debug( "now = " + now );

													getLogger().debug( "groupTariff.getDate1() = " + tariffGroupTariff.getDate1() );

													getLogger().debug( "groupTariff.getDate2() = " + tariffGroupTariff.getDate2() );
												}

												TariffPlan tariffPlan = tariffPlanDao.get( tariffGroupTariff.getId() );
												if( tariffPlan != null && tariffPlan.isUsed() &&
													tariffGroupTariff.getId() != contractTariff.getTariffPlanId() &&
													TimeUtils.dateInRange( now, tariffGroupTariff.getDate1(), tariffGroupTariff.getDate2() )
												) {
													ids.add( tariffGroupTariff.getId() );
												}
											}

											if( ids != null && ids.size() > 0 ) {
												result.put( contractTariff.getId(), ids );
											}

											if( getLogger().isDebugEnabled() ) {
												getLogger().debug( "contractTariff.getId() = " + contractTariff.getId() );
												getLogger().debug( "ids = " + ids );
											}
										}
									}
								}
							}
						}
					}
					// The map is wrapped in MapHolder for the web-service return type.
					return new MapHolder<>( result );
				} );
	}

	/**
	 * A negative group id on the tariff means the contract-level group applies. When the contract
	 * has no group setting, the negative id is returned unchanged.
	 */
	private int getTariffGroupId(ContractTariff contractTariff)
		throws BGException
	{
		return
			tryReturn(
				() -> {
					int tariffGroupId = contractTariff.getTariffGroupId();
					if( tariffGroupId < 0 ) {
						ContractTariffGroup contractTariffGroup =
							getContractTariffGroupDao()
								.get(
									contractTariff.getContractId() );

						if( contractTariffGroup != null ) {
							tariffGroupId =
								contractTariffGroup
									.getTariffGroupId();
						}
					}

					return
						tariffGroupId;
				} );
	}

	/**
	 * Lists the dates on which a change between two plans may start. Handlers of
	 * GetChangeTariffDatesEvent can supply the list; otherwise it is computed from the group's
	 * transfer mode and days-forward window.
	 */
	@Override
	public List<Date> contractTariffChangeAvailableDateList(int contractId, int tariffGroupId, int fromTariffPlanId, int toTariffPlanId)
		throws BGException
	{
		return
			tryReturn(
				() -> {
					List<Date> result = new ArrayList<>();

					final Date nowDate = new Date();
					final TariffGroup tariffGroup = context.getDirectory( TariffGroup.class, 0 ).getDirectoryItem( tariffGroupId );
					checkTariffGroup( tariffGroup, toTariffPlanId, nowDate );

					GetChangeTariffDatesEvent event = new GetChangeTariffDatesEvent( userId, contractId, tariffGroup, new Date(), fromTariffPlanId, toTariffPlanId );
					event = EventProcessor.getInstance().request( event );

					if( event.getDateList() != null ) {
						result = event.getDateList();
					}
					else {
						// Each date keeps the current time of day, since only calendar fields are
						// shifted.
						Calendar now = new GregorianCalendar();

						// Mode 1 starts now, mode 4 tomorrow, mode 2 on day-of-week 2 (Monday)
						// after moving a week ahead, and any other value on the first day of next
						// month.
						int transferMode = tariffGroup.getTransferMode();
						if( transferMode == 1 ) {
							// начиная с текущего момента
						}
						else if( transferMode == 4 ) {
							now.add( Calendar.DAY_OF_YEAR, 1 );
						}
						else if( transferMode == 2 ) {
							now.add( Calendar.WEEK_OF_YEAR, 1 );
							now.set( Calendar.DAY_OF_WEEK, 2 );
						}
						else {
							now.add( Calendar.MONTH, 1 );
							now.set( Calendar.DAY_OF_MONTH, 1 );
						}
						// Dates strictly before start plus getDaysForward days are listed. With
						// mode 2 and 14 days this gives the first Monday and the one a week later;
						// the third falls on the limit and is left out. Zero or negative days give
						// an empty list.
						final Calendar limitDate = (Calendar) now.clone();
						limitDate.add( Calendar.DAY_OF_YEAR, tariffGroup.getDaysForward() );
						while( now.before( limitDate ) ) {
							result.add( now.getTime() );
							// The step matches the mode: a day for modes 1 and 4, a week for mode
							// 2, a month otherwise.
							if( transferMode == 1 || transferMode == 4 ) {
								now.add( Calendar.DAY_OF_YEAR, 1 );
							}
							else if( transferMode == 2 ) {
								now.add( Calendar.WEEK_OF_YEAR, 1 );
							}
							else {
								now.add( Calendar.MONTH, 1 );
							}
						}
					}

					return
						result;
				} );
	}

	/**
	 * Reverts a pending change. The tariff must belong to the contract, point to the tariff it
	 * replaced and not have started yet.
	 */
	@Override
	public String contractTariffCancelByCustomer(int contractId, int contractTariffId)
		throws BGException
	{
		return
			tryReturn(
				() -> {
					String result = null;
					ContractTariff contractTariff = contractTariffGet( contractTariffId );

					if( contractTariff == null ) {
						throw new BGMessageException( "Не найдена запись о тарифе (contractTariffId=" + contractTariffId + ")" );
					}
					if( contractTariff.getContractId() != contractId ) {
						throw new BGMessageException( "Это не ваш тариф" );
					}
					if( contractTariff.getReplacedFromContractTariffId() <= 0 ) {
						throw new BGMessageException( "Нет информации на что отменять" );
					}
					// A tariff whose start is not after now per TimeUtils.dateBefore can no longer
					// be cancelled.
					if( !TimeUtils.dateBefore( new Date(), contractTariff.getPeriod().getDateFrom() ) ) {
						throw new BGMessageException( "Тариф уже начал действовать, отмена невозможна" );
					}

					ContractTariff contractTariffPrevious = contractTariffGet( contractTariff.getReplacedFromContractTariffId() );
					if( contractTariffPrevious == null ) {
						throw new BGMessageException( "Не найдена запись о предыдущем тарифе (contractTariffId=" + contractTariff.getReplacedFromContractTariffId() + ")" );
					}

					// Handlers may perform the cancel themselves; when none does, the default
					// reopens the previous tariff and removes the pending one.
					CancelTariffEvent event = new CancelTariffEvent( userId, contractId, contractTariff, contractTariffPrevious );
					event = EventProcessor.getInstance().request( event );

					if( Utils.notBlankString( event.getError() ) ) {
						throw new BGMessageException( event.getError() );
					}

					if( Utils.notBlankString( event.getMessage() ) ) {
						result = event.getMessage();
					}

					if( !event.isProcessed() ) {
						// возвращаем обратно предыдущий тариф
						contractTariffPrevious.getPeriod().setDateTo( null );
						// This goes straight to the DAO, so unlike contractTariffUpdate no
						// before-update event and no closed-period check run here.
						getContractTariffDao().update( contractTariffPrevious );
						// удаляем текущий тариф
						getContractTariffDao().delete( contractTariff.getId() );
					}

					// All three events are published whether or not a handler processed the
					// cancel.
					context.publishAfterCommit(
						new ContractTariffChangedEvent(
							contractId ) );

					context.publishAfterCommit(
						new ContractTariffUpdateEvent(
							userId, contractId, contractTariffPrevious, false ) );

					context.publishAfterCommit(
						new ContractTariffDeleteEvent(
							userId, contractId, contractTariff.getId() ) );

					return result;
				} );
	}

	/**
	 * @param tariffGroupId <ul>
	 *            <li>-1 - получаем тарифную группу из настроек договора.
	 *            <li>0 - список по умолчанию.
	 *            <li>>0 - идентификатор тарифной группы
	 */
	@Override
	public List<IdTitle> contractTariffListByParam(final int contractId, int tariffPlanId, final int moduleId, boolean showUsed, boolean useFilter, final int tariffGroupId)
		throws BGException
	{
		// A group id of -1 becomes the contract's group, or 0 when the contract has none. Any
		// non-zero result then turns on the group filter.
		return
			tryReturn(
				() -> {
					List<IdTitle> contractTariffs = new ArrayList<>();

					int localTariffGroupId = tariffGroupId;

					if( localTariffGroupId == -1 ) {
						ContractTariffGroup contractTariffGroup =
							getContractTariffGroupDao()
								.get( contractId );

						localTariffGroupId = contractTariffGroup != null ? contractTariffGroup.getTariffGroupId() : 0;
					}

					// Without useFilter every plan is scanned. With it, candidates come from a
					// query using the contract's labels, person type and title, and a contract id
					// of zero or less leaves the result empty.
					if( !useFilter ) {
						listAvaliableTariffPlans( contractTariffs, contractId, tariffPlanId, showUsed, localTariffGroupId != 0 ? true : false, localTariffGroupId, moduleId );
					}
					else if( contractId > 0 ) {
						final Contract contract = getContract( contractId );
						final List<Integer> contractLabelIds = new ContractLabelDao( getConnection() ).getContractLabelIds( contractId );

						listAvaliableTariffPlans(
							contractTariffs, contractId, tariffPlanId, showUsed,
							moduleId,
							contractLabelIds, contract.getPersonType(), contract.getTitle(),
							localTariffGroupId != 0, localTariffGroupId );
					}

					return contractTariffs;
				} );
	}

	/**
	 * The plan passed as defaultTariffPlanId is always kept. Another plan is dropped when getUsed
	 * is set and it is unused, when it does not use moduleId (a negative moduleId turns this test
	 * off), or when the group filter is on and it is not active in the group now.
	 */
	private void listAvaliableTariffPlans(
		List<IdTitle> contractTariffs, int contractId, int defaultTariffPlanId, boolean getUsed,
		boolean tariffGroupFilter, int tariffGroupId, int moduleId )
		throws BGException
	{
		Connection con = getConnection();
		// TODO использовать фильтр для получения списка тарифных планов
		try( TariffPlanDao tariffPlanDao = new TariffPlanDao( con ); TariffGroupDao tariffGroupDao = new TariffGroupDao( con ) ) {
			for( TariffPlan tariffPlan : tariffPlanDao.list() ) {
				// пропуск тарифного плана (кроме текущего):
				// - не используемый;
				// - не использующий модуль;
				// - не из тарифной группы
				if( tariffPlan.getId() != defaultTariffPlanId && (
					(getUsed && !tariffPlan.isUsed()) ||
					(!tariffPlanDao.usesModule( tariffPlan.getId(), moduleId ) && moduleId >= 0) ||
					(tariffGroupFilter && !isPlanInContractTariffGroup( contractId, tariffPlan.getId(), tariffGroupId, tariffGroupDao )) )
				) {
					continue;
				}

				contractTariffs.add( new IdTitle( tariffPlan.getId(), tariffPlan.getTitle() ) );
			}
		}
	}

	/**
	 * Same skip rules as the overload above, but candidates come from getTariffPlanList, called
	 * with the default plan id, label ids, person type and title.
	 */
	private void listAvaliableTariffPlans(
		List<IdTitle> contractTariffs, int contractId, int defaultTariffPlanId, boolean getUsed,
		int moduleId,
		List<Integer> contractLabelIds, int face, String title,
		boolean tariffGroupFilter, int tariffGroupId )
		throws BGException
	{
		Connection con = getConnection();

		try( TariffPlanDao tariffPlanDao = new TariffPlanDao( con ); TariffGroupDao tariffGroupDao = new TariffGroupDao( con ) ) {
			for( TariffPlan plan : tariffPlanDao.getTariffPlanList( defaultTariffPlanId, contractLabelIds, face, title ) ) {
				// пропуск тарифного плана (кроме текущего):
				// - не используемый;
				// - не использующий модуль;
				// - не из тарифной группы
				if( plan.getId() != defaultTariffPlanId && (
					(getUsed && !plan.isUsed()) ||
					(!tariffPlanDao.usesModule( plan.getId(), moduleId ) && moduleId >= 0) ||
					(tariffGroupFilter && !isPlanInContractTariffGroup( contractId, plan.getId(), tariffGroupId, tariffGroupDao )) )
				) {
					continue;
				}

				contractTariffs.add( new IdTitle( plan.getId(), plan.getTitle() ) );
			}
		}
	}

	/**
	 * True when the group has a link with this plan id whose date range covers the current moment;
	 * a missing group gives false. The group is loaded again for each plan checked.
	 */
	private boolean isPlanInContractTariffGroup(int contractId, int tariffPlanId, int tariffGroupId, TariffGroupDao tariffGroupDao)
		throws BGException
	{
		boolean result = false;

		Date dt = new Date();

		TariffGroup tariffGroup = tariffGroupDao.get( tariffGroupId );

		if( tariffGroup != null ) {
			List<TariffGroupTariff> tariffGroupItems = tariffGroup.getPlanList();

			for( TariffGroupTariff tariffItem : tariffGroupItems ) {
				if( TimeUtils.dateInRange( dt, tariffItem.getDate1(), tariffItem.getDate2() ) ) {
					if( tariffItem.getId() == tariffPlanId ) {
						result = true;

						break;
					}
				}
			}

		}
		return result;
	}

	/**
	 * Mode values accepted by groupOperationSetTariffGroup; any other mode leaves every contract
	 * unchanged.
	 */
	private static final String MODE_BY_TARIFF = "tariff";
	private static final String MODE_BY_GROUP = "group";

	@Override
	public void groupOperationSetTariffGroup(String contractIds, String mode, int tariffPlanId, int tariffGroupId)
		throws BGException
	{
		// contractIds is turned into ids by Utils.toIntArray, and all contracts are handled in
		// turn inside one tryCall.
		tryCall(
			() -> {
				// устанавливаем всем выбранным договорам при выполнении условий
				for( int contractId : Utils.toIntArray( contractIds ) ) {
					// MODE_BY_TARIFF - если у него в настройках тарифа текущий тариф, то устанавливаем для ContractTariff тарифную группу
					if( MODE_BY_TARIFF.equals( mode ) ) {
						// By tariff: every tariff row of the contract on the given plan gets the
						// new group id; rows on other plans are not touched.
						for( ContractTariff contractTariff : getContractTariffDao().list( contractId, true ) ) {
							if( contractTariff.getTariffPlanId() == tariffPlanId ) {
								contractTariff.setTariffGroupId( tariffGroupId );

								getContractTariffDao().update( contractTariff );
							}
						}
					}
					// MODE_BY_GROUP - обновляем устанавливаемым данным
					else if( MODE_BY_GROUP.equals( mode ) ) {
						// By group: the contract-level group setting is written, and
						// getTariffGroupId reads it for tariffs whose group id is negative.
						getContractTariffGroupDao()
							.update(
								new ContractTariffGroup()
									.setContractId( contractId )
									.setTariffGroupId( tariffGroupId ) );
					}
				}
			} );
	}

	@Override
	public ContractTariffGroup contractTariffGroupGet(int contractId)
		throws BGException
	{
		return
			tryReturn(
				() -> getContractTariffGroupDao()
					.get( contractId ) );
	}

	@Override
	public void contractTariffGroupSet(int contractId, int tariffGroupId)
		throws BGException
	{
		tryCall(
			() -> getContractTariffGroupDao()
				.update(
					new ContractTariffGroup()
						.setContractId( contractId )
						.setTariffGroupId( tariffGroupId ) ) );
	}

	/**
	 * Builds the group choices from the tokens of setup key contract.tariff.group, whose default
	 * value is "default,noSet,domain", in token order.
	 */
	@Override
	public List<TariffGroup> contractTariffGroupList(int contractId)
		throws BGException
	{
		return tryReturn(
			() -> {
				final Contract contract =
					context
						.getService( ContractService.class, 0 )
						.contractGet( contractId );

				// A missing contract gives domain 0, so the domain token then selects the same
				// groups as nodomain.
				final int domainId = contract != null ? contract.getDomainId() : 0;

				List<TariffGroup> tariffGroups = new ArrayList<>();

				for( String value : Utils.toList( getSetup().get( "contract.tariff.group", "default,noSet,domain" ) ) ) {

					TariffGroup tariffGroup = null;

					switch( value ) {
						// Pseudo-group -1 is the choice that contractTariffListByParam resolves
						// from the contract's setting, and 0 means no group.
						case "default":
							tariffGroup = new TariffGroup();

							tariffGroup.setId( -1 );

							tariffGroup.setDomainId( domainId );

							tariffGroup.setTitle( "<по умолчанию>" );

							tariffGroups.add( tariffGroup );

							break;

						case "noSet":
							tariffGroup = new TariffGroup();

							tariffGroup.setId( 0 );

							tariffGroup.setDomainId( domainId );

							tariffGroup.setTitle( "<не установлена>" );

							tariffGroups.add( tariffGroup );

							break;

						// Real groups are filtered by the contract's domain. Nodomain keeps groups
						// with domain 0 and all adds every group. An unknown token adds nothing,
						// and a repeated token adds its groups again.
						case "domain":
							context
								.getService( TariffService.class, 0 )
								.tariffGroupList()
								.stream()
								.filter(
									a ->
										a.getDomainId() == domainId )
								.forEach(
									a ->
										tariffGroups.add( a ) );

							break;

						case "nodomain":
							context
								.getService( TariffService.class, 0 )
								.tariffGroupList()
								.stream()
								.filter(
									a ->
										a.getDomainId() == 0 )
								.forEach(
									a ->
										tariffGroups.add( a ) );

							break;

						case "all":
							context
								.getService( TariffService.class, 0 )
								.tariffGroupList()
								.forEach(
									a ->
										tariffGroups.add( a ) );

							break;
					}
				}

				// Кастомезация средствами событий
				final ContractTariffGroupListEvent event = new ContractTariffGroupListEvent( userId, contractId, tariffGroups );

				// Handlers of ContractTariffGroupListEvent may change the list; the list the event
				// holds after the request is returned.
				return
					EventProcessor
						.getInstance()
						.request( event )
						.getTariffGroups();
			} );
	}

	/**
	 * Tariff variables of one contract tariff row are read, saved and deleted straight through the
	 * DAO, with no closed-period check and no events.
	 */
	@Override
	public List<ContractTariffVar> contractTariffVars(int contractTariffId)
		throws BGException
	{
		return
			tryReturn(
				() -> getContractTariffDao().getContractTariffVars( contractTariffId ) );
	}

	@Override
	public void contractTariffVarUpdate(final ContractTariffVar contractTariffVar)
		throws BGException
	{
		tryCall(
			() -> getContractTariffDao().updateContractTariffVar( contractTariffVar ) );
	}

	@Override
	public void contractTariffVarDelete(ContractTariffVar contractTariffVar)
		throws BGException
	{
		tryCall(
			() -> getContractTariffDao().deleteContractTariffVar( contractTariffVar ) );
	}

	@Override
	public PersonalTariff personalTariffGet(int id)
		throws BGException
	{
		return
			tryReturn(
				() ->
					new PersonalTariffManager( getConnection() )
						.getPersonalTariff(
							id ) );
	}

	/**
	 * The closed-period check for personal tariffs uses module 0 and compares the stored bounds
	 * with the new ones. Then the row is saved, events are published, and the id is read after the
	 * save.
	 */
	@Override
	public int personalTariffUpdate(int contractId, PersonalTariff personalTariff)
		throws BGException
	{
		return
			tryReturn(
				() -> {
					final PersonalTariffManager manager = new PersonalTariffManager( getConnection() );

					Calendar closedDate = null;

					if( (closedDate = ClosedDateChecker.getClosePeriodDateIfChecking( "ActionUpdatePersonalTariff", 0, userId )) != null ) {
						PersonalTariff tariff = manager.getPersonalTariff( personalTariff.getId() );

						Calendar oldDate1 = null;
						Calendar oldDate2 = null;

						if( tariff != null ) {
							oldDate1 = tariff.getDate1();
							oldDate2 = tariff.getDate2();
						}

						ClosedDateChecker.checkDatesForUpdate( closedDate, oldDate1, oldDate2, personalTariff.getDate1(), personalTariff.getDate2() );
					}

					manager.updatePersonalTariff( personalTariff );

					context.publishAfterCommit(
						new ContractTariffChangedEvent(
							contractId ) );

					context.publishAfterCommit(
						new PersonalTariffUpdateEvent(
							userId, contractId, personalTariff.getId() ) );

					return
						personalTariff.getId();
				} );
	}

	/**
	 * Removes its tariff tree, then the contract_tree_link rows for that tree, then the personal
	 * tariff row. A missing tariff makes the call do nothing, and 0 is returned in all cases.
	 */
	@Override
	public int personalTariffDelete(final int contractId, final int personalTariffId)
		throws BGException
	{
		return
			tryReturn(
				() -> {
					final PersonalTariffManager manager = new PersonalTariffManager( getConnection() );

					final PersonalTariff tariff = manager.getPersonalTariff( personalTariffId );

					if( tariff != null ) {
						Calendar closedDate = null;

						if( (closedDate = ClosedDateChecker.getClosePeriodDateIfChecking( "ActionDeletePersonalTariff", 0, userId )) != null ) {
							ClosedDateChecker.checkDatesForDelete( closedDate, tariff.getDate1() );
						}

						// A non-blank error from the tree builder aborts the call before the links
						// or the row are deleted.
						String error = new TariffTreeBuilder( getConnection() ).deleteTree( tariff.getTreeId() );
						if( Utils.notBlankString( error ) ) {
							throw new BGMessageException( error );
						}

						// Links are deleted by tree id alone, so every contract link to this tree
						// is removed, not only this contract's.
						final String query = "DELETE FROM contract_tree_link WHERE tree_id=?";
						try( PreparedStatement ps = getConnection().prepareStatement( query ) ) {
							ps.setInt( 1, tariff.getTreeId() );
							ps.executeUpdate();
						}

						manager.deletePersonalTariff( personalTariffId );

						context.publishAfterCommit(
							new ContractTariffChangedEvent(
								contractId ) );

						context.publishAfterCommit(
							new PersonalTariffDeleteEvent(
								userId, contractId, personalTariffId ) );
					}

					return 0;
				} );
	}

	@Override
	public List<PersonalTariff> personalTariffList(int contractId)
		throws BGException
	{
		return
			tryReturn(
				() ->
					new PersonalTariffManager( getConnection() )
						.getPersonalTariffList( contractId ) );
	}

	/**
	 * Lists the contract's modules whose server Module class lacks the BGPaymentModule annotation
	 * and whose name is not in moduleExclude.
	 */
	@Override
	public List<IdTitle> contractTariffModuleList(int contractId)
		throws BGException
	{
		return
			tryReturn(
				() -> {
					Set<Integer> ids = new HashSet<>();

					Set<String> moduleExclude =
						new HashSet<>(
							Arrays.asList(
								"bill",
								"card",
								"email",
								"license" ) );

					new ContractModuleManager( getConnection() )
						.getContractModuleSet( contractId )
						.forEach(
							a -> {
								try {
									// The class name is built from the installed module's server
									// package; any failure to load it leaves the module out
									// without an error.
									Class<?> clazz = Class.forName( ModuleCache.getInstance().getModule( a ).getInstalledModule().getPackageServer() + ".Module" );
									if( !clazz.isAnnotationPresent( BGPaymentModule.class ) ) {
										ids.add( a );
									}
								}
								catch( Exception e ) {
								}
							} );

					// The result order follows the module cache list, not the contract's module
					// set.
					return
						ModuleCache.getInstance().getModulesList()
							.stream()
							.filter(
								a ->
									ids.contains( a.getId() ) && !moduleExclude.contains( a.getName() ) )
							.map( IdTitle::toIdTitle )
							.toList();
				} );
	}

	/**
	 * Collects range counters from the module trees of the plan assigned to this contract tariff;
	 * a missing row gives an empty list.
	 */
	@Override
	public List<ContractTariffCounter> contractTariffCounters(int contractTariffId)
		throws BGException
	{
		return
			tryReturn(
				() -> {
					final List<ContractTariffCounter> counters = new ArrayList<>();

					try(
						final TariffPlanDao tariffPlanDao = new TariffPlanDao( getConnection() ) )
					{
						final ContractTariffDao contractTariffDao = new ContractTariffDao( getConnection() );

						final ContractTariff contractTariff = contractTariffDao.get( contractTariffId );

						if( contractTariff != null ) {
							final int entityId = contractTariff.getEntityId();

							final int treeId = tariffPlanDao.getTariffPlanTreeId( contractTariff.getTariffPlanId() );

							// Each map value is used as the module id for the cache lookups below.
							final Map<Integer, Integer> moduleTreesMap = tariffPlanDao.getModuleTrees( treeId );

							for( final Map.Entry<Integer, Integer> entry : moduleTreesMap.entrySet() ) {
								// A tariff with no entity covers all modules; one bound to an
								// entity reads only the tree of that entity's module.
								if( entityId <= 0 || contractTariff.getEntityModuleId() == entry.getValue() ) {
									ModuleCache
										.getInstance()
										.optModule( entry.getValue() )
										.ifPresent(
											module -> {
												TariffModuleTree tariffModuleTree =
													TariffTreeCache
														.getInstance()
														.getModuleTree(
															getConnection(), treeId, entry.getValue(), module.getName() )
														.get();

												if( tariffModuleTree != null ) {
													// Counters count per account when the tariff is
													// bound to an entity and per contract otherwise.
													buildTariffCounterList(
														counters, tariffModuleTree.getRootNode(),
														entityId > 0 ? TariffCounterType.ACCOUNT : TariffCounterType.CONTRACT,
														entry.getValue(), entityId );
												}
											} );
								}
							}
						}
					}

					return
						counters;
				} );
	}

	/**
	 * Walks the tree depth-first, parent before children, adding one counter per node whose
	 * metadata marks a range; a node without metadata adds nothing, but its children are still
	 * visited.
	 */
	private void buildTariffCounterList(List<ContractTariffCounter> counters, TariffTreeNodeHolder treeNodeHolder, TariffCounterType counterType, int moduleId, int entityId) {
		TariffTreeNodeMetaData metaData = treeNodeHolder.node.getMetaData();

		if( metaData != null ) {
			if( metaData.isRange() ) {
				final ContractTariffCounter counter =
					new ContractTariffCounter()
						.setId( (int) (treeNodeHolder.treeNodeId & ~0) )
						.setModuleId( moduleId )
						.setEntityId( entityId )
						.setCounterType( counterType )
						.setTitle( metaData.getRangeTitle() );

				counters.add( counter );
			}
		}

		if( treeNodeHolder.children != null ) {
			for( TariffTreeNodeHolder childTreeNodeHolder : treeNodeHolder.children ) {
				buildTariffCounterList( counters, childTreeNodeHolder, counterType, moduleId, entityId );
			}
		}
	}

	@Override
	public void contractTariffCounterUpdate(ContractTariffCounter contractTariffCounter)
		throws BGException
	{
	}

	@Override
	public void contractTariffCounterDelete(ContractTariffCounter contractTariffCounter)
		throws BGException
	{
	}

	@Override
	public List<KeyValue> contractTariffMasterFilters(ContractTariffMasterDataParam contractTariffMasterDataParam)
		throws BGException
	{
		return
			tryReturn(
				() -> {
					// On every call the handler class named by setup key
					// contract.tariff.master.class is created through DynamicClassManager; without
					// the key the default handler serves the request.
					String handlerClassName = Setup.getSetup().get( "contract.tariff.master.class" );

					if( handlerClassName != null ) {
						return
							DynamicClassManager
								.getInstance()
								.newInstance( ContractTariffMasterDataHandler.class, handlerClassName )
								.filters( contractTariffMasterDataParam, userId );
					}

					return
						new ContractTariffMasterDataDefaultHandler()
							.filters( contractTariffMasterDataParam, userId );
				} );
	}

	@Override
	public ContractTariffMasterData contractTariffMasterDataGet(ContractTariffMasterDataParam contractTariffMasterDataParam)
		throws BGException
	{
		return
			tryReturn(
				() -> {
					// Chooses the handler the same way as contractTariffMasterFilters, but returns
					// the master data instead of the filters.
					String handlerClassName = Setup.getSetup().get( "contract.tariff.master.class" );

					if( handlerClassName != null ) {
						return
							DynamicClassManager
								.getInstance()
								.newInstance( ContractTariffMasterDataHandler.class, handlerClassName )
								.get( contractTariffMasterDataParam, userId );
					}

					return
						new ContractTariffMasterDataDefaultHandler()
							.get( contractTariffMasterDataParam, userId );
				} );
	}
}
