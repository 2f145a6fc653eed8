/*
 * Resolves payment and charge types and their titles, mostly by delegating to PaymentTypeDao and
 * ChargeTypeDao built on the caller's connection, with a few direct queries on the payment and
 * charge type tables. BGException failures from the DAOs are printed and replaced by empty lists
 * or empty titles. The direct queries either propagate SQLException or, in the existence check,
 * print it and report false.
 */
package seltevo.billing.server.admin.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentTypeDao;
import ru.seltevo.common.model.IdTitle;

@Deprecated
public class PaymentAndChargeTypeManager
{
    private Connection con;
    PaymentTypeDao paymentTypeDao;
    ChargeTypeDao chargeTypeDao;

    /**
     * Flag and type codes passed through to the DAO list calls; the one-argument type lists ask
     * for TYPE_LEAF.
     */
    public final static int FLAG_EDITABLE = 0;
    public final static int FLAG_NOTEDITABLE = 1;
    public final static int TYPE_BRANCH = 1;
    public final static int TYPE_LEAF = 0;

    public PaymentAndChargeTypeManager(Connection con)
    {
        this.con = con;
        paymentTypeDao = new PaymentTypeDao(con);
        chargeTypeDao = new ChargeTypeDao(con);
    }

    /**
     * Mode 0 reads payment types, and any other value reads charge types. The result maps each id,
     * read as a string, to its title. The table name comes from two fixed strings, never from the
     * caller.
     */
    protected Map<String, String> getPaymentOrChargeTypes(int mode) throws SQLException
    {
        Map<String, String> result = new HashMap<String, String>();

        String tableName = (mode == 0) ? "contract_payment_types" : "contract_charge_types";

        PreparedStatement ps = con.prepareStatement("SELECT id, title FROM " + tableName);

        ResultSet rs = ps.executeQuery();

        while (rs.next())
            result.put(rs.getString(1), rs.getString(2));

        rs.close();

        ps.close();

        return result;
    }

    /**
     * Copies leaf charge types into an IdTitle list; addAll compiles only because ChargeType is a
     * subtype of IdTitle.
     */
    public List<IdTitle> getChargeTypes(Integer flag) throws SQLException
    {
        List<IdTitle> list = new ArrayList<IdTitle>();
        list.addAll(getChargeTypes(flag, TYPE_LEAF));
        return list;
    }

    public List<ChargeType> getChargeTypes(Integer flag, Integer type)
    {
        try
        {
            return chargeTypeDao.list(flag, type, false);
        }
        catch (BGException e)
        {
            e.printStackTrace();

            return new ArrayList<ChargeType>();
        }
    }

    public List<IdTitle> getPaymentTypes(Integer flag) throws SQLException
    {
        List<IdTitle> list = new ArrayList<IdTitle>();
        list.addAll(getPaymentTypes(flag, TYPE_LEAF));
        return list;
    }

    public List<PaymentType> getPaymentTypes(Integer flag, Integer type) throws SQLException
    {
        try
        {
            return paymentTypeDao.list(flag, type);
        }
        catch (BGException e)
        {
            e.printStackTrace();

            return new ArrayList<>();
        }
    }

    /**
     * Returns an empty string when the DAO throws BGException.
     */
    public String getChargeTitleById(int chid)
    {
        try
        {
            return chargeTypeDao.get(chid).getTitle();
        }
        catch (BGException e)
        {
            e.printStackTrace();

            return "";
        }
    }

    /**
     * Delegates unchanged to getChargeTitleById.
     */
    @Deprecated
    public String getChargeTitleByID(int chid) throws SQLException
    {
        return getChargeTitleById(chid);
    }

    /**
     * Same as the charge lookup but for payment types; the empty string is returned after the
     * catch.
     */
    public String getPaymentTitleById(int pid) throws SQLException
    {
        try
        {
            return paymentTypeDao.get(pid).getTitle();
        }
        catch (BGException e)
        {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Delegates unchanged to getPaymentTitleById.
     */
    @Deprecated
    public String getPaymentTitleByID(int pid) throws SQLException
    {
        return getPaymentTitleById(pid);
    }

    /**
     * True only when a payment type row with this id exists; an SQL error is printed and reported
     * as false.
     */
    public boolean isPaymentTypeExists(int id)
    {
        boolean result = false;
        try
        {
            PreparedStatement ps = con.prepareStatement("SELECT id FROM contract_payment_types WHERE id=" + id);

            ResultSet rs = ps.executeQuery();

            if (rs.next())
                result = true;

            rs.close();

            ps.close();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        return result;
    }
}
