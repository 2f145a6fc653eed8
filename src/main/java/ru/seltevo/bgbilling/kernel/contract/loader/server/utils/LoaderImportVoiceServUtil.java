/*
 * Imports voice accounts from tab-separated text, one account per line, for the module and account
 * type named in a JSON config. Each line is parsed into a VoiceAccountData by a chain of set*
 * methods that share a column index. Any of them returning true rejects the line, appends a
 * message to the report and moves on to the next line. A valid line is added through
 * VoiceAccountService unless the contract already has an account of the same type and number, and
 * each addition is committed before the next line. The returned report opens with the number of
 * imported lines.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.server.utils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.modules.voice.common.bean.VoiceAccount;
import ru.seltevo.bgbilling.modules.voice.common.bean.VoiceAccountType;
import ru.seltevo.bgbilling.modules.voice.common.service.VoiceAccountService;
import ru.seltevo.bgbilling.modules.voice.server.bean.VoiceAccountDao;
import ru.seltevo.bgbilling.modules.voice.server.bean.VoiceAccountTypeDao;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;

public class LoaderImportVoiceServUtil extends LoaderBase{
   /**
    * One parsed line. Fields the account type does not require keep their Java defaults (0 or
    * null) and are passed on that way. deviceId is copied from the type configuration, not from
    * the line.
    */
   class VoiceAccountData{
       int contractId;
       LocalDate dateFrom;
       int deviceId;
       long phoneNumber;
       int lineCount;
       String login;
       String password;
       String comment;
   }

    @Override
    public String execute(String data, String config) throws Exception {
        // The config must contain integer keys moduleId and voiceAccountTypeId; otherwise the JSON
        // library throws before anything is imported.
        JSONObject configJsonObject = new JSONObject(config);
        int moduleId = configJsonObject.getInt("moduleId");
        int voiceAccountTypeId = configJsonObject.getInt("voiceAccountTypeId");

        // Collects the messages for skipped or rejected lines; the count is prepended at the end.
        StringBuffer result = new StringBuffer();

        // The DAOs share the connection con inherited from LoaderBase and are closed when the
        // import ends.
        try(ContractDao contractDao = new ContractDao(con,0);
            VoiceAccountDao voiceAccountDao = new VoiceAccountDao(con, moduleId);
            VoiceAccountTypeDao voiceAccountTypeDao = new VoiceAccountTypeDao(con, moduleId);) {
            VoiceAccountType voiceAccountType = voiceAccountTypeDao.get(voiceAccountTypeId);
            // The type's config text is read as newline-separated settings, and the device id for
            // all accounts comes from it.
            Preferences preferencesTypeVoiceAccount = new Preferences(voiceAccountType.getConfig(), "\n");
            int deviceId = preferencesTypeVoiceAccount.getInt("const.device.id", 0);
            // A missing device id (value 0) aborts the whole import before any line is read.
            if (deviceId == 0){
                throw new BGMessageException("Для типа аккаунта с ID#"+voiceAccountTypeId+" в конфигурации типа не установлен параметр const.device.id= (ID устройства)");
            }

            DateTimeFormatter timeFormatter = DateTimeFormatter.ISO_LOCAL_DATE;

            VoiceAccountService accountService = context.getService(VoiceAccountService.class, moduleId);
            int count = 0;
            // Column layout: 0 is the contract title and 1 is the start date. Next come, in this
            // fixed order, the phone, the line count, and login followed by password, but only
            // those the type requires. A comment column comes last and is always required. For
            // example, for a type needing only a phone, the phone is column 2 and the comment is
            // column 3.
            for(String line:data.split("\n")){
                VoiceAccountData voiceAccountData = new VoiceAccountData();
                voiceAccountData.deviceId = deviceId;
                // Starts at 2 because columns 0 and 1 are always the contract and date. Each
                // optional setter advances it past what it consumed, and the AtomicReference lets
                // those calls share one mutable counter.
                AtomicReference<Integer> index = new AtomicReference<>(2);
                // The -1 limit keeps trailing empty fields, so a line ending in a tab still has an
                // empty comment column and passes setComment.
                String[] lineData = line.split("\t", -1);
                if (setConract(line, lineData, voiceAccountData, contractDao, result)){
                    continue;
                }
                if (setDateFrom(line, lineData, voiceAccountData, timeFormatter, result)){
                    continue;
                }
                // If the type needs no phone, phoneNumber stays 0, and the duplicate check below
                // compares existing accounts against 0.
                if (voiceAccountType.isNeedPhone()){
                    if (setPhone(line, lineData, voiceAccountData, result, index)){
                        continue;
                    }
                }
                if (voiceAccountType.isNeedLines()){
                    if (setLines(line, lineData, voiceAccountData, result, index)){
                        continue;
                    }
                }
                if (voiceAccountType.isNeedLogin()){
                    if (setLoginPassword(line, lineData, voiceAccountData, result, index)){
                        continue;
                    }
                }
                if (setComment(line, lineData, voiceAccountData, result, index)){
                    continue;
                }
                // A line is skipped as a repeat if any existing account of the contract has the
                // same type id and number. Otherwise it is added.
                List<VoiceAccount> voiceAccounts = voiceAccountDao.list(voiceAccountData.contractId);
                if (voiceAccounts != null && !voiceAccounts.isEmpty()){
                    boolean add = true;
                    for(VoiceAccount voiceAccount:voiceAccounts){
                        if (voiceAccount.getTypeId() == voiceAccountTypeId && voiceAccount.getNumber() == voiceAccountData.phoneNumber){
                            add = false;
                            break;
                        }
                    }
                    if (!add){
                        result.append("Пропускаем => "+line+" => повтор\n");
                        continue;
                    }else{
                        addVoiceAccount(voiceAccountData, voiceAccountTypeId, accountService);
                    }
                }else{
                    addVoiceAccount(voiceAccountData, voiceAccountTypeId, accountService);
                }
                // The count grows only for accounts actually added. Each addition is committed on
                // its own before the next line.
                count++;
                context.commit();
            }
            // The total is prepended, so the report reads as the count followed by the messages
            // for skipped lines.
            result.insert(0, "Импортировано записей -> "+count+"\n\n");
        }
        return result.toString();
    }

    /**
     * Assembles the account from the parsed fields and the type id, converting dateFrom to a
     * Timestamp, and saves it through the module's service. Any exception from the service
     * propagates out of execute and stops the loop.
     */
    private void addVoiceAccount(VoiceAccountData voiceAccountData, int voiceAccountTypeId, VoiceAccountService accountService) throws Exception{
        VoiceAccount voiceAccount = new VoiceAccount()
                .setTypeId(voiceAccountTypeId)
                .setContractId(voiceAccountData.contractId)
                .setNumber(voiceAccountData.phoneNumber)
                .setDeviceId(voiceAccountData.deviceId)
                .setDateFrom(TimeUtils.convertLocalDateToTimestamp(voiceAccountData.dateFrom))
                .setLineCount(voiceAccountData.lineCount)
                .setLogin(voiceAccountData.login)
                .setPassword(voiceAccountData.password)
                .setComment(voiceAccountData.comment);
        accountService.voiceAccountUpdate(voiceAccount);
    }

    /**
     * Looks up the contract by the exact title in column 0. An unknown title rejects the line.
     */
    private boolean setConract(String line, String[] lineData, VoiceAccountData voiceAccountData, ContractDao contractDao, StringBuffer result) throws BGException {
        if (lineData.length > 0){
            Contract contract = contractDao.getByTitle(lineData[0]);
            if (contract==null){
                result.append("Ошибка в строке => "+line+" => Договор \""+lineData[0]+"\" не найден\n");
                return true;
            }
            voiceAccountData.contractId = contract.getId();
        }else{
            result.append("[0 >= "+ lineData.length +"] Ошибка при разборе строки => "+line+"\n");
            return true;
        }
        return false;
    }

    /**
     * Column 1 must be an ISO local date (year-month-day). Any parse failure rejects the line.
     */
    private boolean setDateFrom(String line, String[] lineData, VoiceAccountData voiceAccountData, DateTimeFormatter timeFormatter, StringBuffer result) throws BGException {
        if (lineData.length > 1){
            try{
                voiceAccountData.dateFrom = LocalDate.parse(lineData[1], timeFormatter);
            }catch(Exception ex){
                result.append("Ошибка в строке => "+line+" => Ошибка разбора даты \""+lineData[1]+"\"\n");
                return true;
            }
        }else{
            result.append("[1 >= "+ lineData.length +"] Ошибка при разборе строки => "+line+"\n");
            return true;
        }
        return false;
    }

    /**
     * Consumes two columns starting at index: login, then password. For example, with index 3 it
     * reads columns 3 and 4, needs at least 5 columns, and leaves index at 5.
     */
    private boolean setLoginPassword(String line, String[] lineData, VoiceAccountData voiceAccountData, StringBuffer result, AtomicReference<Integer> index) throws BGException {
        if (lineData.length > index.get() + 1){
            try{
                voiceAccountData.login = lineData[index.get()];
                index.set(index.get()+1);
                voiceAccountData.password = lineData[index.get()];
                index.set(index.get()+1);
            }catch(Exception ex){
                result.append("Ошибка в строке => "+line+" => Ошибка разбора логина/пароля \""+lineData[index.get()]+"\"\n");
                return true;
            }
        }else{
            result.append("["+(index.get()+1)+" >= "+ lineData.length +"] Ошибка при разборе строки => "+line+"\n");
            return true;
        }
        return false;
    }

    /**
     * The phone column must be exactly 11 digits to be parsed as a long. The index advances only
     * on success.
     */
    private boolean setPhone(String line, String[] lineData, VoiceAccountData voiceAccountData, StringBuffer result, AtomicReference<Integer> index) throws BGException {
        if (lineData.length > index.get()){
            if (!(lineData[index.get()].matches("^\\d{11}$"))){
                result.append("Ошибка в строке => "+line+" => Ошибка разбора номера \""+lineData[index.get()]+"\"\n");
                return true;
            }
            voiceAccountData.phoneNumber = Long.parseLong(lineData[index.get()]);
            index.set(index.get()+1);
        }else{
            result.append("["+String.valueOf(index.get())+" >= "+ lineData.length +"] Ошибка при разборе строки => "+line+"\n");
            return true;
        }
        return false;
    }

    /**
     * The comment column must exist but may be empty. Columns after it are ignored.
     */
    private boolean setComment(String line, String[] lineData, VoiceAccountData voiceAccountData, StringBuffer result, AtomicReference<Integer> index) throws BGException {
        if (lineData.length > index.get()){
            voiceAccountData.comment = lineData[index.get()];
            index.set(index.get()+1);
        }else{
            result.append("["+String.valueOf(index.get())+" > "+ lineData.length +"] Ошибка при разборе строки => "+line+"\n");
            return true;
        }
        return false;
    }

    /**
     * Accepts any value Integer.parseInt accepts, including negative numbers. Non-numeric text
     * rejects the line.
     */
    private boolean setLines(String line, String[] lineData, VoiceAccountData voiceAccountData, StringBuffer result, AtomicReference<Integer> index) throws BGException {
        if (lineData.length > index.get()){
            try{
                voiceAccountData.lineCount = Integer.parseInt(lineData[index.get()]);
                index.set(index.get()+1);
            }catch(Exception ex){
                result.append("Ошибка в строке => "+line+" => Ошибка разбора линий \""+lineData[index.get()]+"\"\n");
                return true;
            }
        }else{
            result.append("["+String.valueOf(index.get())+" >= "+ lineData.length +"] Ошибка при разборе строки => "+line+"\n");
            return true;
        }
        return false;
    }

}
