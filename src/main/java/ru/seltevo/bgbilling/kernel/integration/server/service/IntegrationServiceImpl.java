/*
 * Exposes payment register operations as a web service: listing load patterns and registers,
 * loading a register file, showing its items, and deleting, processing or rolling back a register.
 * Most work is handed to RegisterManager, RegisterItemManager and the load patterns, all created
 * per call on the connection from AbstractService. A register is loaded and then processed, which
 * creates charges or payments. Rollback returns it to unprocessed, and deletion is refused while
 * it is processed. Checked exceptions thrown inside lambdas are passed on through sneakyThrow.
 */
package ru.seltevo.bgbilling.kernel.integration.server.service;

import jakarta.jws.WebService;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentDeletedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.integration.common.bean.Register;
import ru.seltevo.bgbilling.kernel.integration.common.bean.RegisterItem;
import ru.seltevo.bgbilling.kernel.integration.common.service.IntegrationService;
import ru.seltevo.bgbilling.kernel.integration.server.bean.RegisterHandler;
import ru.seltevo.bgbilling.kernel.integration.server.bean.RegisterItemManager;
import ru.seltevo.bgbilling.kernel.integration.server.bean.RegisterLoadData;
import ru.seltevo.bgbilling.kernel.integration.server.bean.RegisterLoadPattern;
import ru.seltevo.bgbilling.kernel.integration.server.bean.RegisterLoadPatternManager;
import ru.seltevo.bgbilling.kernel.integration.server.bean.RegisterManager;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.io.Base64;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.Result;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.integration.common.service.IntegrationService")
public class IntegrationServiceImpl extends AbstractService implements IntegrationService
{
    @Override
    public List<KeyValue> getLoadPatternList(int registerType) throws BGException
    {
        List<KeyValue> list = new ArrayList<>();
        for (RegisterLoadPattern pattern : getLoadPatterns(registerType))
        {
            // Each entry's key is the pattern key with ":enc" appended, and its value is the
            // pattern title.
            list.add(new KeyValue(pattern.getKey() + ":enc", pattern.getTitle()));
        }
        return list;
    }

    protected List<RegisterLoadPattern> getLoadPatterns(int regtype) throws BGMessageException
    {
        // A new pattern manager is built from the current Setup on every call.
        return new RegisterLoadPatternManager(Setup.getSetup()).getLoadPatterns(regtype);
    }

    @Override
    public SearchResult<Register> searchRegistersRowList(int registerType, Period period) throws BGException
    {
        // Registers are added to the list held by the result; the limit of 1000000 caps the result
        // at that many registers of the period, newest first.
        SearchResult<Register> searchResult = new SearchResult<>(period, null);
        List<Register> list = searchResult.getList();
        RegisterManager registerManager = new RegisterManager(getConnection());
        list.addAll(registerManager.getRegisterList(period, 1000000, registerType));
        return searchResult;
    }

    @Override
    public int loadRegister(String patternId, int registerType, String file, Date date, String title) throws BGException
    {
        return tryReturn(()->
        {
            try
            {
                RegisterLoadPattern pattern = new RegisterLoadPatternManager(Setup.getSetup()).getLoadPatternByKey(patternId, registerType);
                // The file arrives Base64-encoded in the string and is decoded before any handler
                // sees it.
                byte[] bytes = Base64.decode(file.getBytes());

                // When the pattern names a handler class, an instance is created through
                // DynamicClassManager, and its preload result replaces the decoded bytes.
                if(pattern != null && pattern.getHandlerClassName() != null)
                {
                    RegisterHandler registerHandler = DynamicClassManager.getInstance().<RegisterHandler>newInstance(RegisterHandler.class, pattern.getHandlerClassName());
                    bytes = registerHandler.preload(new ByteArrayInputStream(bytes));
                }

                RegisterLoadData data = new RegisterLoadData();
                data.date = date;
                data.title = title;
                data.file = bytes;

                // A missing pattern, null bytes from the handler or a missing date all end in
                // BGIllegalArgumentException; otherwise the id of the stored register is returned.
                if (pattern != null && data.file != null && data.date != null)
                {
                    return pattern.loadRegister(getConnection(), data).getId();
                }
                else
                {
                    throw new BGIllegalArgumentException();
                }
            }
            catch (Throwable ex)
            {
                // sneakyThrow rethrows the original throwable unchanged, so the lambda needs no
                // checked exception in its signature.
                throw sneakyThrow(ex);
            }
        });
    }

    @Override
    public Result<RegisterItem> registerItems(int registerId) throws BGException
    {
        return tryReturn(()->
        {
            try
            {
                Result<RegisterItem> result = new Result<>();
                List<RegisterItem> list = new ArrayList<>();
                RegisterManager registerManager = new RegisterManager(getConnection());
                RegisterItemManager registerItemManager = new RegisterItemManager(getConnection());
                // getRegisterById returns null for an unknown id, which is reported to the client
                // as a message.
                Register register = registerManager.getRegisterById(registerId);

                if (register == null)
                {
                    throw new BGMessageException("Реестр с данным кодом не найден");
                }

                Contract contract = null;
                for (RegisterItem item : registerItemManager.getRegisterItems(register))
                {
                    // The contract is looked up per item; when found, the display text is "title
                    // (comment)", e.g. title 1001 with comment Office gives "1001 (Office)".
                    contract = getContract(item.getContractId());
                    if (contract != null)
                    {
                        item.setContract(contract.getTitle() + " (" + contract.getComment() + ")");
                    }

                    // Type 1 registers hold charges, so their type ids are looked up among charge
                    // types; all others are looked up among payment types.
                    if (register.getRegisterType() == 1)
                    {
                        ChargeType chargeType = getChargeTypeDirectory().getDirectoryItem(item.getBalanceItemTypeId());
                        // An unknown type id is shown as "???id=" plus the id, e.g. "???id=7".
                        item.setOperationTypeTitle(chargeType != null ? String.valueOf(chargeType) : "???id=" + item.getBalanceItemTypeId());
                    }
                    else
                    {
                        PaymentType paymentType = getPaymentTypeDirectory().getDirectoryItem(item.getBalanceItemTypeId());
                        item.setOperationTypeTitle(paymentType != null ? String.valueOf(paymentType) : "???id=" + item.getBalanceItemTypeId());
                    }
                    list.add(item);
                }
                result.setList(list);
                if (register.getLoadLog() != null)
                {
                    // The character class matches control characters other than tab, CR and LF, so
                    // a NUL or bell character in the log becomes "?" while line breaks stay.
                    String log = register.getLoadLog().replaceAll("[^\\P{Cc}\\t\\r\\n]", "?");
                    result.setAttribute("load_log", log);
                }
                return result;
            }
            catch (Throwable ex)
            {
                throw sneakyThrow(ex);
            }
        });
    }

    @Override
    public void deleteRegister(int registerType, int registerId) throws BGException
    {
        RegisterManager registerManager = new RegisterManager(getConnection());
        // An unknown id is ignored without error.
        Register register = registerManager.getRegisterById(registerId);
        if (register != null)
        {
            // A processed register has charges or payments tied to its items, so it must be rolled
            // back before it can be deleted.
            if (register.isProcessed())
            {
                throw new BGMessageException("Нельзя удалять проведенный реестр!");
            }

            RegisterItemManager registerItemManager = new RegisterItemManager(getConnection());
            // Items are removed before the register row itself.
            registerItemManager.deleteRegisterItems(register);
            registerManager.deleteRegister(registerId);
        }
    }

    @Override
    public void rollbackRegister(int registerType, int registerId) throws BGException
    {
        tryCall(()->
        {
            Connection con = getConnection();
            RegisterManager registerManager = new RegisterManager(con);
            Register register = registerManager.getRegisterById(registerId);

            if(register == null)
            {
                throw new BGMessageException("Не найден реестр!");
            }

            // Only a processed register has balance entries to undo.
            if(!register.isProcessed())
            {
                throw new BGMessageException("Невозможно откатить непроведенный реестр!");
            }

            // Payment ids are gathered in the item loop and deleted in one batch afterwards, while
            // charges are deleted one at a time inside the loop.
            List<Integer> paymentIds = new ArrayList<>();
            try (BalanceUtils balanceUtils = new BalanceUtils(con))
            {
                ChargeDao chargeDao = new ChargeDao(con);
                RegisterItemManager registerItemManager = new RegisterItemManager(con);
                for (RegisterItem item : registerItemManager.getRegisterItems(register))
                {
                    if (register.getRegisterType() == 1)
                    {
                        chargeDao.delete(item.getBalanceItemId());
                    }
                    else
                    {
                        paymentIds.add(item.getBalanceItemId());
                    }
                    // Clearing the link marks the item as having no balance entry, matching the
                    // state before processing.
                    item.setBalanceItemId(0);
                    registerItemManager.updateRegisterItem(register, item);
                    // пересчет баланса после каждого начисления
                    if (register.getRegisterType() == 1)
                    {
                        con.commit();

                        Date date = item.getDate();
                        // Falls back to the register date when the item has none; the event then
                        // carries the negated sum, e.g. an item of 150.00 gives -150.00.
                        balanceUtils.updateBalance(date != null ? date : register.getDate(), item.getContractId());

                        EventProcessor.getInstance().publish(new ContractBalanceChangedEvent(item.getContractId(), 4, item.getSumma().negate()));
                    }
                }
            }

            // Every type other than 1 holds payments; their gathered ids are deleted here.
            if (register.getRegisterType() != 1)
            {
                try (BalanceUtils balanceUtils = new BalanceUtils(con);
                     ContractDao contractManager = new ContractDao(con, userId))
                {
                    // откатываем платежи массовым удалением указанных ид
                    PaymentDao paymentDao = new PaymentDao(con);
                    // Payments are read before the bulk delete, so their contract, date and sum
                    // are still available for the balance recalculation and events afterwards.
                    List<Payment> payments = paymentDao.getPaymentsById(paymentIds);
                    paymentDao.deletePaymentsById(paymentIds);

                    con.commit();

                    // отправляем события и пересчитываем балансы
                    Contract contract;
                    for (Payment payment : payments)
                    {
                        contract = contractManager.get(payment.getContractId());
                        balanceUtils.updateBalance(payment.getDate(), contract);
                        // Each balance recalculation is committed before its events are published.
                        con.commit();
                        EventProcessor.getInstance().publish(new PaymentDeletedEvent(0, payment));
                        EventProcessor.getInstance().publish(new ContractBalanceChangedEvent(contract.getId(), 3, payment.getSum().negate()));
                    }
                }
            }
            // The register becomes unprocessed again, so processRegister accepts it once more; its
            // process time is left as it was.
            register.setProcessed(false);
            registerManager.updateRegister(register);
        });
    }

    @Override
    public void processRegister(int registerType, int registerId) throws BGException
    {
        RegisterManager registerManager = new RegisterManager(getConnection());
        Register register = registerManager.getRegisterById(registerId);
        // An unknown id is ignored without error.
        if (register != null)
        {
            // Processing twice would create a second set of charges or payments for the same
            // items, so it is refused.
            if (register.isProcessed())
            {
                throw new BGMessageException("Реестр уже проведен!");
            }

            registerManager.processRegister(userId, register);
        }
    }

    // пробрасывает проверяемое исключение из лямбды без его объявления
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased at run time, so the original throwable, even a checked one, is
        // thrown as it is. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(ex)" so the compiler sees that branch end.
        throw (T) thrown;
    }
}
