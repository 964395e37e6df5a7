package it.vallelor.agenti.library;

public class DateTimeHelper {

    private static final String[] ENG_DAYS = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
    private static final String[] ITA_DAYS = {"Lunedì", "Martedì", "Mercoledì", "Giovedì", "Venerdì", "Sabato", "Domenica"};
    private static final String[] ITA_MONTHS = {"Gennaio", "Febbraio", "Marzo", "Aprile", "Maggio", "Giugno", "Luglio", "Agosto", "Settembre", "Ottobre", "Novembre", "Dicembre"};

    /**
     * "Mon" (or "Monday", or the Italian "lun" of an Italian-locale device) gives "Lunedì". An
     * unknown name is returned as it is.
     */
    public static String getWeekDayNameFromEngName(String name) {
        for (int i = 0; i < ENG_DAYS.length; i++) {
            if (name.regionMatches(true, 0, ENG_DAYS[i], 0, 3) || name.regionMatches(true, 0, ITA_DAYS[i], 0, 3)) {
                return ITA_DAYS[i];
            }
        }
        return name;
    }

    /**
     * month runs 1 (Gennaio) to 12 (Dicembre); any other value gives "".
     */
    public static String getMonthName(int month) {
        return (month >= 1 && month <= 12) ? ITA_MONTHS[month - 1] : "";
    }
}
