/*
 * Serves as a shared base for contract actions, offering two helpers that write their results into
 * the action's XML response under rootNode. One changes the current contract's password through
 * ContractDao and queues a change event. The other reads services, joined to their modules, from
 * the database and renders them as a module-to-service tree. Both rely on the action's con,
 * userId, cid, context and rootNode, so they can only run once the action has these set.
 */
package seltevo.billing.server.contract.action.base;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractPasswordChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;

public abstract class ActionBase extends seltevo.billing.server.ActionBase
{
	/**
	 * Обновляет пароль для договоров
	 *
	 * @param pswd1
	 *            пароль
	 * @param pswd2
	 *            повторный пароль для подтверждения правильности введенного пользователем пароля
	 * @param isPswdAuto
	 *            обновлять ли пароль автоматически
	 * @return true - пароль обновлён
	 * @throws BGException
	 */
	protected boolean updatePassword(String pswd1, String pswd2, boolean isPswdAuto) throws BGException
	{
		// The DAO is opened with the action's connection and user and is closed by
		// try-with-resources even when updatePassword throws.
		try (ContractDao contractDao = new ContractDao(con, userId))
		{
			boolean result = contractDao.updatePassword(cid, pswd1, pswd2, isPswdAuto);

			// The event is queued only when the DAO reports a change; it carries the new password
			// pswd1, not the confirmation.
			if (result)
			{
				context.publishAfterCommit(new ContractPasswordChangedEvent(userId, cid, pswd1));
			}

			// Status "ok" is written whether or not the password changed, so callers must use the
			// returned boolean to tell the outcome.
			rootNode.setAttribute("status", "ok");

			return result;
		}
	}

	/**
	 * Builds the SQL from two optional filters and then groups the result rows under one "module"
	 * element per mid. A moduleId of 0 or less means all modules, and an onlyUsing of 0 or less
	 * means services in use or not. For example, moduleId=5 and onlyUsing=1 produce "WHERE
	 * `service`.`mid`=5 AND `service`.`isusing`=1", while moduleId=0 and onlyUsing=1 produce
	 * "WHERE `service`.`isusing`=1".
	 */
	protected void treeServices(int moduleId, int onlyUsing) throws SQLException
	{
		org.w3c.dom.Element tree = createElement(rootNode, "tree");
		Map<Integer, Element> moduleElementMap = new HashMap<Integer, Element>();
		String query = "SELECT `service`.`id`, `service`.`title`, `service`.`mid`, `module`.`title` FROM `service` LEFT JOIN `module` on `module`.`id`=`service`.`mid`";

		if (moduleId > 0)
		{
			query += " WHERE `service`.`mid`=" + moduleId;

			if (onlyUsing > 0)
			{
				query += " AND `service`.`isusing`=1 ";
			}
		}
		else
		{
			if (onlyUsing > 0)
			{
				query += " WHERE `service`.`isusing`=1 ";
			}
		}

		// ORDER BY must come after any WHERE clause, so it is appended last.
		query += " ORDER BY `module`.`title`, `service`.`title`";

		try (PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery();)
		{
			while (rs.next())
			{
				int id = rs.getInt(1);
				String titleService = rs.getString(2);
				int mid = rs.getInt(3);
				String titleModule = rs.getString(4);
				// The LEFT JOIN yields a null module title when no module row matches mid, so a
				// readable placeholder that includes the mid is used instead.
				titleModule = titleModule == null ? "Неизвестный модуль (mid=" + mid + ")" : titleModule;
				// The map keeps one element per mid, so services land under the right module even
				// if rows of one module are not adjacent.
				Element moduleElement = moduleElementMap.get(mid);

				if (moduleElement == null)
				{
					moduleElement = createElement(tree, "module");

					moduleElement.setAttribute("id", String.valueOf(mid));
					moduleElement.setAttribute("title", titleModule);

					moduleElementMap.put(mid, moduleElement);
				}

				Element serviceElement = createElement(moduleElement, "service");

				serviceElement.setAttribute("id", String.valueOf(id));
				serviceElement.setAttribute("title", titleService);
				serviceElement.setAttribute("mid", String.valueOf(mid));
			}
		}
	}
}
