/*
 * Carries one printer's reported state: identity, counters, toner figures, a numeric status and
 * lists of error and warning codes, all set through setters by the caller. The status accessors
 * share one rule: a non-empty error list outranks the status number, so getStatusStrId, getStatus
 * and getAndroidStatus report an error or unavailable state whenever any error code is present.
 * getErrorStrId turns a single device code into a string resource id. getErrorStr and getWarnStr
 * apply it to the last entry of their list and resolve it with a Context, and toString prints both
 * lists as hex.
 */
package com.dordaria.deli.printapp.model;

import android.content.Context;
import android.print.PrinterInfo;

import androidx.annotation.StringRes;

import com.dordaria.deli.printapp.R;

import java.util.ArrayList;
import java.util.List;

public class PrinterModel {
    private String id;// 打印机的唯一ID
    private String name;// 打印机名称
    private String model;// 打印机型号
    private String SID;// 打印机SID
    private String firmwareVersion;// 打印机固件版本
    private int pages;// 打印页数
    private String cartridgeSN;// 打印机安装的硒鼓SN
    private int remain;// 剩余的耗材数量
    /**
     * Starts at 153, which getStatusStrId shows as the loading text, so a model that never
     * received setStatus reads as loading rather than idle; getAndroidStatus still treats it as
     * unavailable.
     */
    private int status = 153;// 打印机状态 IDLE Initializing Cancel BUSY
    /**
     * Both lists start empty rather than null, so the error checks see no error until codes are
     * added; setError and setWarn may still replace them with null, and each method here that
     * reads them checks for null first.
     */
    private List<Integer> error = new ArrayList<>();// 打印机错误信息
    private List<Integer> warn = new ArrayList<>();// 打印机报警信息
    private String jobName;// 打印机当前作业名称

    private int tonerTypeCode;// 碳粉类型
    private int remainingToner;// 剩余碳粉
    private int wasteToner;// 废粉
    private int numberOfPages;// 设备打印页数
    private int numberOfPrint;// 设备打印次数
    private int printDotsCount;// 打印点数
    private int printerNumOfPages;// 设备绑定打印任务页数
    private int printerNumOfPrint;// 设备绑定打印次数
    private int OPCRotation;// OPC寿命

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSID() {
        return SID;
    }

    public void setSID(String SID) {
        this.SID = SID;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public String getCartridgeSN() {
        return cartridgeSN;
    }

    public void setCartridgeSN(String cartridgeSN) {
        this.cartridgeSN = cartridgeSN;
    }

    public int getRemain() {
        return remain;
    }

    public void setRemain(int remain) {
        this.remain = remain;
    }

    /**
     * Any error at all wins over the status number: with error = [0x1106] and status 0 the result
     * is the error string, not idle. Status values outside the listed cases, such as 4, fall to
     * the unknown string.
     */
    public int getStatusStrId() {
        if (getError() != null && getError().size() > 0) {
            // 打印机出错状态
            return R.string.EN_PRINTER_STATUS_ERROR;
        } else {
            // 打印机正常状态
            switch (status) {
                case 0:
                    return R.string.EN_PRINTER_STATUS_IDLE;
                case 1:
                    return R.string.EN_PRINTER_STATUS_INIT;
                case 2:
                    return R.string.EN_PRINTER_STATUS_BUSY;
                case 3:
                    return R.string.EN_PRINTER_STATUS_CANCEL;
                case 16:
                    return R.string.EN_PRINTER_STATUS_PRINTING;
                case 17:
                    return R.string.EN_PRINTER_STATUS_SCANNING;
                case 18:
                    return R.string.EN_PRINTER_STATUS_COPYING;
                case 19:
                    return R.string.EN_PRINTER_STATUS_REPORT;
                case 153:
                    return R.string.EN_PRINTER_STATUS_LOADING;
                case 255:
                    return R.string.EN_PRINTER_STATUS_OFFLINE;
                default:
                    return R.string.EN_PRINTER_STATUS_UNKNOWN;
            }
        }
    }

    /**
     * Returns 0xfe instead of the stored value while any error is listed, so callers comparing
     * against status numbers see that value rather than the last setStatus. Without errors the
     * stored number is returned unchanged, 153 included.
     */
    public int getStatus() {
        if (getError() != null && getError().size() > 0) {
            // 打印机出错状态
            return 0xfe;
        } else {
            // 打印机正常状态
            return status;
        }
    }

    /**
     * Maps onto two Android print framework states: only status 0 with no errors is STATUS_IDLE,
     * while busy, printing, loading (153) and every other value report STATUS_UNAVAILABLE.
     */
    public int getAndroidStatus() {
        if (getError() != null && getError().size() > 0) {
            // 打印机出错状态
            return PrinterInfo.STATUS_UNAVAILABLE;
        } else {
            // 打印机正常状态
            if (status == 0) {
                return PrinterInfo.STATUS_IDLE;
            } else {
                return PrinterInfo.STATUS_UNAVAILABLE;
            }
        }
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    /**
     * Returns the live list, not a copy, so adding to it changes what the status methods report.
     */
    public List<Integer> getError() {
        return error;
    }

    public void setError(List<Integer> error) {
        this.error = error;
    }

    /**
     * Only the last entry in the list is described: for [0x11A0, 0x1106] the text comes from
     * 0x1106. An empty or null list yields an empty string rather than a lookup.
     */
    public String getErrorStr(Context context) {
        if (error == null || error.size() == 0) {
            return "";
        } else {
            return context.getString(getErrorStrId(error.get(error.size() - 1)));
        }
    }

    public String getWarnStr(Context context) {
        if (warn == null || warn.size() == 0) {
            return "";
        } else {
            // Warnings share the error code table, so a warning code such as 0x1121 resolves
            // through getErrorStrId like any error.
            return context.getString(getErrorStrId(warn.get(warn.size() - 1)));
        }
    }

    public List<Integer> getWarn() {
        return warn;
    }

    public void setWarn(List<Integer> warn) {
        this.warn = warn;
    }

    public int getTonerTypeCode() {
        return tonerTypeCode;
    }

    public void setTonerTypeCode(int tonerTypeCode) {
        this.tonerTypeCode = tonerTypeCode;
    }

    public int getRemainingToner() {
        return remainingToner;
    }

    public void setRemainingToner(int remainingToner) {
        this.remainingToner = remainingToner;
    }

    public int getWasteToner() {
        return wasteToner;
    }

    public void setWasteToner(int wasteToner) {
        this.wasteToner = wasteToner;
    }

    public int getNumberOfPages() {
        return numberOfPages;
    }

    public void setNumberOfPages(int numberOfPages) {
        this.numberOfPages = numberOfPages;
    }

    public int getNumberOfPrint() {
        return numberOfPrint;
    }

    public void setNumberOfPrint(int numberOfPrint) {
        this.numberOfPrint = numberOfPrint;
    }

    public int getPrintDotsCount() {
        return printDotsCount;
    }

    public void setPrintDotsCount(int printDotsCount) {
        this.printDotsCount = printDotsCount;
    }

    public int getPrinterNumOfPages() {
        return printerNumOfPages;
    }

    public void setPrinterNumOfPages(int printerNumOfPages) {
        this.printerNumOfPages = printerNumOfPages;
    }

    public int getPrinterNumOfPrint() {
        return printerNumOfPrint;
    }

    public void setPrinterNumOfPrint(int printerNumOfPrint) {
        this.printerNumOfPrint = printerNumOfPrint;
    }

    public int getOPCRotation() {
        return OPCRotation;
    }

    public void setOPCRotation(int OPCRotation) {
        this.OPCRotation = OPCRotation;
    }

    /**
     * Codes are written as lowercase hex, each followed by a space: error = [0x11A0, 0x1106]
     * prints as "0x11a0 0x1106 ", and an empty or null list prints nothing after the equals sign.
     */
    @Override
    public String toString() {
        String errorStr = "";
        if (error != null && error.size() > 0) {
            // The loop variable shadows the field only inside the loop body; the list being
            // iterated is the field itself.
            for (int error : error) {
                errorStr += "0x" + Integer.toHexString(error) + " ";
            }
        }
        String warnStr = "";
        if (warn != null && warn.size() > 0) {
            for (int warn : warn) {
                warnStr += "0x" + Integer.toHexString(warn) + " ";
            }
        }
        return "PrinterModel{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", model='" + model + '\'' +
                ", SID='" + SID + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", pages=" + pages +
                ", cartridgeSN='" + cartridgeSN + '\'' +
                ", remain=" + remain +
                ", status=" + status +
                ", jobName='" + jobName + '\'' +
                ", error=" + errorStr +
                ", warn=" + warnStr +
                ", tonerTypeCode=" + tonerTypeCode +
                ", remainingToner=" + remainingToner +
                ", wasteToner=" + wasteToner +
                ", numberOfPages=" + numberOfPages +
                ", numberOfPrint=" + numberOfPrint +
                ", printDotsCount=" + printDotsCount +
                ", printerNumOfPages=" + printerNumOfPages +
                ", printerNumOfPrint=" + printerNumOfPrint +
                ", OPCRotation=" + OPCRotation +
                '}';
    }

    // 通过错误码找到错误原因
    public @StringRes
    int getErrorStrId(int code) {
        // Many codes share one resource id, and anything not listed, including gaps inside a run,
        // falls to the unknown string: 0x11B8 gives the inside-jam text but 0x11B9 gives unknown.
        switch (code) {
            // fatal errors
            case 0x100:
            // The fatal group skips 0x1200, 0x1203, 0x1208, 0x120C through 0x1210 and 0x1212. Of
            // these, 0x1200, 0x1203 and 0x1212 have their own engine strings below, while the
            // others reach the default.
            case 0x101:
            case 0x200:
            case 0x202:
            case 0x1108:
            case 0x1201:
            case 0x1202:
            case 0x1204:
            case 0x1205:
            case 0x1206:
            case 0x1207:
            case 0x1209:
            case 0x120A:
            case 0x120B:
            case 0x1211:
            case 0x1213:
            case 0x1214:
            case 0x1215:
            case 0x1216:
            case 0x1217:
            case 0x1218:
            case 0x1219:
            case 0x121A:
            case 0x121B:
            case 0x121C:
            case 0x121D:
            case 0x121E:
            case 0x121F:
                return R.string.EN_ERROR_STATUS_PRINTER_FATAL_ERROR;
            // 0x110 is distinct from 0x1100 through 0x110F; of that run only 0x1106 and 0x1108
            // through 0x110F are listed, and the rest reach the default.
            case 0x110:
                return R.string.EN_ERROR_STATUS_INITIAL_SETUP_WARNING;
            case 0x1106:
                return R.string.EN_ERROR_STATUS_CVR_OPEN;

            // toner / cartridge errors
            case 0x1109:
            case 0x110A:
            case 0x110B:
            case 0x110C:
                return R.string.EN_ERROR_STATUS_CRT_TX_ERROR;
            case 0x110D:
                return R.string.EN_ERROR_STATUS_TNR_DETECT_LOW;
            case 0x110E:
            // 0x11EE and 0x11EF sit numerically beside the paper-size codes 0x11E0 through 0x11E3,
            // yet they map to the toner-empty text, and 0x11EA maps to the empty warning.
            case 0x11EE:
            case 0x11EF:
            case 0x1123:
            case 0x112F:
                return R.string.EN_ERROR_STATUS_TNR_DETECT_EMPTY;
            case 0x110F:
                return R.string.EN_ERROR_STATUS_TNR_DETECT_EMPTY_REPLACE;
            case 0x1110:
                return R.string.EN_ERROR_STATUS_CRT_NONE;
            case 0x1111:
            case 0x1125:
                return R.string.EN_ERROR_STATUS_TNR_WASTE_FULL;
            case 0x1112:
            case 0x1113:
            case 0x1114:
                return R.string.EN_ERROR_STATUS_CRT_PRINT_LIMIT;
            case 0x1121:
                return R.string.EN_ERROR_STATUS_TNR_WASTE_NEAR_FULL;
            case 0x1122:
            case 0x1124:
                return R.string.EN_ERROR_STATUS_CRT_PRINT_NEAR_LIMIT;
            case 0x11EA:
                return R.string.EN_ERROR_STATUS_TNR_EMPTY_WRN;

            // permission page errors
            case 0x1115:
            // The page codes interleave with the toner codes: 0x1115 and 0x1127 are empty and
            // 0x1126, 0x1128 and 0x1129 are near, while 0x1121 through 0x1125 stay toner or
            // cartridge messages.
            case 0x1127:
                return R.string.EN_ERROR_STATUS_PERMISSION_PAGE_EMPTY;
            case 0x1126:
            case 0x1128:
            case 0x1129:
                return R.string.EN_ERROR_STATUS_PERMISSION_PAGE_NEAR;

            case 0x1130:
                return R.string.EN_ERROR_STATUS_OUT_OF_MEMORY;
            case 0x1132:
                return R.string.EN_ERROR_STATUS_SETTINGS_INVALID;
            case 0x1133:
                return R.string.EN_ERROR_STATUS_PPR_TRAY_MISMATCH;
            case 0x1140:
                return R.string.EN_ERROR_STATUS_COOLING;

            // paper errors
            case 0x11A0:
                return R.string.EN_ERROR_STATUS_PPR_OUT_CASSETTE;
            case 0x11A1:
                return R.string.EN_ERROR_STATUS_PPR_OUT_MANUAL;
            case 0x11A2:
                return R.string.EN_ERROR_STATUS_PPR_OUT_MANUAL_ABORT;
            case 0x11B0:
            // 0x11B0 to 0x11B8, 0x11C0 to 0x11C6 and 0x11D0 to 0x11D6 are contiguous runs, so the
            // second hex digit from the right selects the inside, tray or rear jam text.
            case 0x11B1:
            case 0x11B2:
            case 0x11B3:
            case 0x11B4:
            case 0x11B5:
            case 0x11B6:
            case 0x11B7:
            case 0x11B8:
                return R.string.EN_ERROR_STATUS_PPR_JAM_INSIDE;
            case 0x11C0:
            case 0x11C1:
            case 0x11C2:
            case 0x11C3:
            case 0x11C4:
            case 0x11C5:
            case 0x11C6:
                return R.string.EN_ERROR_STATUS_PPR_JAM_TRAY;
            case 0x11D0:
            case 0x11D1:
            case 0x11D2:
            case 0x11D3:
            case 0x11D4:
            case 0x11D5:
            case 0x11D6:
                return R.string.EN_ERROR_STATUS_PPR_JAM_REAR;
            case 0x11E0:
            case 0x11E1:
            case 0x11E2:
            case 0x11E3:
                return R.string.EN_ERROR_STATUS_PPR_SIZE;

            // engine errors
            case 0x1200:
                // These engine codes fall inside the fatal span 0x1201 to 0x121F but are left out
                // of that group, so they get specific texts.
                return R.string.EN_ERROR_STATUS_FUSER_ERROR;
            case 0x1203:
                return R.string.EN_ERROR_STATUS_LASER_BROKEN;
            case 0x1212:
                return R.string.EN_ERROR_STATUS_FUSER_TEMP_ABNML;

            // scanner / ADF errors
            case 0x2100:
                return R.string.EN_ERROR_STATUS_ADF_PPR_JAM;
            case 0x2102:
                return R.string.EN_ERROR_STATUS_ADF_PPR_OUT;
            case 0x2103:
                return R.string.EN_ERROR_STATUS_ADF_PICK_FAIL;
            case 0x2200:
                return R.string.EN_ERROR_STATUS_SCN_NOT_DETECT;
            case 0x4100:
            // Most 0x42xx codes listed here map to the generic other-error text; only 0x4211,
            // 0x4213 and 0x4214 get specific scan texts, and unlisted ones such as 0x4202 fall to
            // unknown.
            case 0x4200:
            case 0x4201:
            case 0x4210:
            case 0x4212:
            case 0x4F00:
                return R.string.EN_ERROR_STATUS_PRINTER_OTHER_ERROR;
            case 0x4211:
                return R.string.EN_ERROR_STATUS_SCAN_FB_INPUT_EMPTY;
            case 0x4213:
                return R.string.EN_ERROR_STATUS_SCAN_ADF_INPUT_EMPTY;
            case 0x4214:
                return R.string.EN_ERROR_STATUS_SCCMP_FILE_SIZE_LIMIT;

            // network errors
            case 0x5000:
                return R.string.EN_ERROR_STATUS_IP_CONFLICT;
            case 0xE100:
                return R.string.EN_ERROR_STATUS_IP_SETTING;

            // Returned for any code outside the table, such as 0 or a negative value.
            default:
                // unknown, no such device error code
                return R.string.EN_ERROR_STATUS_UNKNOWN;
        }
    }
}
