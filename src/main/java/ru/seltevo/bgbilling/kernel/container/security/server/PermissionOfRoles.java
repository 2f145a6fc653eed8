package ru.seltevo.bgbilling.kernel.container.security.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.RoleDao;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;

/**
 * Права пользователей по ролям. Роль пользователя - user.role_id (0 - без роли), роль - набор
 * наборов прав (role.permission_kit_ids), их читают {@link RoleDao} и PermissionKitDao. Набор прав
 * (таблица permission_kit):
 * <ul>
 * <li>bgs_action_ids - разрешённые действия "код компонента_код действия" ({@link ModuleAction});</li>
 * <li>domens, contract_labels - домены и метки доступных договоров;</li>
 * <li>pids - ограничения параметров договора: "12C" (или "12") - параметр 12 закрыт (ни чтения, ни
 * изменения), "12R" - только чтение;</li>
 * <li>contract_objects - ограничения параметров объектов договора: "12" или "12C" - параметр 12 закрыт.</li>
 * </ul>
 * Проверки отключает параметр "bgsecure.check" со значением 0 или меньше. Администратору
 * (пользователь 1) разрешены все действия; пользователь без роли не получает ни одного действия,
 * но его параметры и договоры не ограничены.
 */
public class PermissionOfRoles
{
	/**
	 * Встроенный администратор.
	 */
	private static final int ADMIN_USER_ID = 1;

	/**
	 * This is a single shared instance; checkActionAllow is its only instance method.
	 */
	private static final PermissionOfRoles instance = new PermissionOfRoles();

	/**
	 * Права пользователя, собранные из наборов прав его роли.
	 */
	private record Permissions( Role role, Set<String> actions, Set<Integer> closedParameters, Set<Integer> readOnlyParameters,
								Set<Integer> closedObjectParameters ) {}

	/**
	 * Запрос к БД.
	 */
	@FunctionalInterface
	interface Query<T>
	{
		T query( Connection con )
			throws SQLException;
	}

	public static PermissionOfRoles getInstance()
	{
		return instance;
	}

	public static boolean isPermissionCheckerDisabled()
	{
		// A missing setting defaults to 1, so checks stay on unless the value is 0 or below.
		return Setup.getSetup().getInt( "bgsecure.check", 1 ) <= 0;
	}

	public static boolean isAdmin( int userId )
	{
		return userId == ADMIN_USER_ID;
	}

	public static Optional<User> getUserById( int userId )
	{
		return Optional.ofNullable( UserMap.getUser( userId ) );
	}

	public static Optional<Role> getRoleByUser( User user )
	{
		return getRoleByUserId( user.getId() );
	}

	public static Optional<Role> getRoleByUserId( int userId )
	{
		// Null permissions (no role, or a role row that is not found) give an empty Optional.
		return Optional.ofNullable( loadPermissions( userId ) ).map( Permissions::role );
	}

	/**
	 * Действия "код компонента_код действия" наборов прав роли пользователя; без роли - ни одного.
	 */
	public static Set<String> getActionsByUserId( int userId )
	{
		// Each call runs loadPermissions again; this class keeps no result between calls.
		return Optional.ofNullable( loadPermissions( userId ) ).map( Permissions::actions ).orElse( Set.of() );
	}

	/**
	 * Может ли пользователь видеть параметр договора: нет, если его закрывает набор прав роли.
	 */
	public static boolean checkReadContractParameter( int parameterId, int userId )
	{
		if( isPermissionCheckerDisabled() )
		{
			return true;
		}
		Permissions permissions = loadPermissions( userId );
		// A user without a role has no kits, so no parameter is closed and reading is allowed.
		return permissions == null || !permissions.closedParameters().contains( parameterId );
	}

	/**
	 * Может ли пользователь видеть параметр объектов договора: нет, если его закрывает набор прав
	 * роли.
	 */
	public static boolean checkReadObjectParameter( int parameterId, int userId )
	{
		if( isPermissionCheckerDisabled() )
		{
			return true;
		}
		Permissions permissions = loadPermissions( userId );
		return permissions == null || !permissions.closedObjectParameters().contains( parameterId );
	}

	/**
	 * Может ли пользователь изменять параметр договора: нет, если набор прав роли закрывает его
	 * или оставляет только для чтения.
	 */
	public static boolean checkWriteContractParameter( int parameterId, int userId )
	{
		if( isPermissionCheckerDisabled() )
		{
			return true;
		}
		Permissions permissions = loadPermissions( userId );
		// Writing is denied if the parameter is either closed or read-only; "12C" and "12R" both
		// block writes to 12.
		return permissions == null
			|| !(permissions.closedParameters().contains( parameterId ) || permissions.readOnlyParameters().contains( parameterId ));
	}

	/**
	 * Проверка права пользователя на действие action компонента moduleId по запросу request над
	 * договором contractId (0 - без договора): действие должно быть в наборах прав роли, а договор
	 * - в их доменах и метках.
	 *
	 * @return null - действие разрешено, иначе текст отказа
	 */
	public String checkActionAllow( Map<String, String> request, String moduleId, ModuleAction action, int userId, int contractId )
	{
		// The administrator skips both the action check and the contract check.
		if( isPermissionCheckerDisabled() || isAdmin( userId ) )
		{
			return null;
		}
		Permissions permissions = loadPermissions( userId );
		// This key must have the form built in loadPermissions, for example module "0" and action
		// id "5" give "0_5".
		if( permissions == null || !permissions.actions().contains( moduleId + "_" + action.getId() ) )
		{
			return "Нет прав на действие \"" + action.getTitle() + "\"";
		}
		Optional<User> user = getUserById( userId );
		// The contract check is skipped when contractId is 0 or below, or when UserMap has no such
		// user.
		if( contractId > 0 && user.isPresent() )
		{
			StringBuilder where = new StringBuilder();
			ContractDao.addLabelAndDomainFilter( where, user.get() );
			// An empty filter means the user's kits restrict no domains or labels, so every
			// contract passes.
			if( where.length() > 0 )
			{
				// The label join can give several rows per contract; LIMIT 1 is enough because one
				// row grants access.
				boolean allowed = query( con -> {
					try( PreparedStatement ps = con.prepareStatement( "SELECT contract.id FROM contract"
						+ " LEFT JOIN contract_label_link AS labels ON contract.id=labels.contract_id"
						+ " WHERE contract.id=?" + where + " LIMIT 1" ) )
					{
						ps.setInt( 1, contractId );
						try( ResultSet rs = ps.executeQuery() )
						{
							return rs.next();
						}
					}
				} );
				if( !allowed )
				{
					return "Нет доступа к договору";
				}
			}
		}
		return null;
	}

	/**
	 * Права пользователя или null, если у него нет роли.
	 */
	private static Permissions loadPermissions( int userId )
	{
		return query( con -> {
			// A missing user row leaves roleId at 0, which is treated as no role.
			int roleId = 0;
			try( PreparedStatement ps = con.prepareStatement( "SELECT role_id FROM user WHERE id=?" ) )
			{
				ps.setInt( 1, userId );
				try( ResultSet rs = ps.executeQuery() )
				{
					if( rs.next() )
					{
						roleId = rs.getInt( 1 );
					}
				}
			}
			if( roleId <= 0 )
			{
				return null;
			}

			Role role = new RoleDao( con ).get( roleId );
			// A role_id that points to no role also counts as no role.
			if( role == null )
			{
				return null;
			}

			Set<String> actions = new HashSet<>();
			Set<Integer> closedParameters = new HashSet<>();
			Set<Integer> readOnlyParameters = new HashSet<>();
			Set<Integer> closedObjectParameters = new HashSet<>();
			for( PermissionKit kit : role.getPermissionKits() )
			{
				for( BGSAction action : kit.getActions() )
				{
					// This builds the same "mid_actionID" form that checkActionAllow looks up.
					actions.add( action.mid + "_" + action.actionID );
				}
				for( String pid : kit.getPids() )
				{
					// Only entries that end in "C" or "R" are collected; any other pid entry adds
					// nothing.
					if( pid.matches( "\\d+C" ) )
					{
						// The one-letter suffix is cut off: "12C" gives 12. A digit run beyond int
						// range makes parseInt throw NumberFormatException.
						closedParameters.add( Integer.parseInt( pid.substring( 0, pid.length() - 1 ) ) );
					}
					else if( pid.matches( "\\d+R" ) )
					{
						readOnlyParameters.add( Integer.parseInt( pid.substring( 0, pid.length() - 1 ) ) );
					}
				}
				for( String objectParameter : kit.getContractObjects() )
				{
					if( objectParameter.matches( "\\d+C?" ) )
					{
						// Removing "C" maps both "12" and "12C" to 12.
						closedObjectParameters.add( Integer.parseInt( objectParameter.replace( "C", "" ) ) );
					}
				}
			}
			return new Permissions( role, actions, closedParameters, readOnlyParameters, closedObjectParameters );
		} );
	}

	/**
	 * Выполняет запрос на соединении текущего {@link ServerContext}, вне его - на соединении из
	 * пула; ошибка БД - {@link BGRuntimeException}.
	 */
	static <T> T query( Query<T> query )
	{
		ServerContext context = ServerContext.get();
		// Outside a server context, the connection is taken from the pool and closed in finally. A
		// context's connection is left open because the context owns it.
		Connection con = context != null ? context.getConnection() : Setup.getSetup().getDBConnectionFromPool();
		try
		{
			return query.query( con );
		}
		catch( SQLException e )
		{
			// Only SQLException is wrapped; runtime exceptions from the query pass through
			// unchanged.
			throw new BGRuntimeException( "Ошибка чтения прав доступа", e );
		}
		finally
		{
			if( context == null )
			{
				ServerUtils.closeConnection( con );
			}
		}
	}
}
