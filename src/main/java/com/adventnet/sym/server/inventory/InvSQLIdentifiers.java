/*
 * Holds int constants from 31000 to 31090 that rise by one with no gaps, so every value in the
 * class is distinct. The names follow a set pattern: technician (TECH) or admin scope; software
 * (SW), hardware (HW) or OS data; complete, domain or branch level; and an operation such as copy,
 * delete, insert, update, batch upsert, column update, batch insert or batch delete. A new
 * constant that should stay unique here needs a value from 31091 up.
 */
package com.adventnet.sym.server.inventory;

/**
 * Declares only public static final ints and no methods.
 */
public class InvSQLIdentifiers {


       // Technician Specific Software Summary constants
        public static final int INV_COPY_TECH_SW_SUMMARY = 31000;
        /**
         * 31000 to 31011 are the copy constants: three for technician software, three for
         * technician hardware, then six that pair each level with its OS counterpart in the order
         * complete, domain, branch.
         */
        public static final int INV_COPY_TECH_SW_DOMAIN_SUMMARY = 31001;
        public static final int INV_COPY_TECH_SW_BRANCH_SUMMARY = 31002;
        // Technician Specific Hardware Summary constants
        public static final int INV_COPY_TECH_HW_SUMMARY = 31003;
        public static final int INV_COPY_TECH_HW_DOMAIN_SUMMARY = 31004;
        public static final int INV_COPY_TECH_HW_BRANCH_SUMMARY = 31005;
        // Technician Specific OS Summary constants
        public static final int INV_COPY_TECH_COMPLETE_SUMMARY = 31006;
        /**
         * Unlike the software and hardware triples, each level here has a second OS constant
         * directly after it.
         */
        public static final int INV_COPY_TECH_COMPLETE_OS_SUMMARY = 31007;
        public static final int INV_COPY_TECH_DOMAIN_SUMMARY = 31008;
        public static final int INV_COPY_TECH_DOMAIN_OS_SUMMARY = 31009;
        public static final int INV_COPY_TECH_BRANCH_SUMMARY = 31010;
        public static final int INV_COPY_TECH_BRANCH_OS_SUMMARY = 31011;

        // Admin Sw summary constants
        public static final int INV_SW_DELETE_SUMMARY = 31012;
        /**
         * From 31012 to 31047, each triple is in delete, insert, update order and the triples go
         * complete, domain, branch, so a level plus one gives insert and plus two gives update.
         */
        public static final int INV_SW_INSERT_SUMMARY = 31013;
        public static final int INV_SW_UPDATE_SUMMARY = 31014;
        public static final int INV_SW_DOMAIN_DELETE_SUMMARY = 31015;
        public static final int INV_SW_DOMAIN_INSERT_SUMMARY = 31016;
        public static final int INV_SW_DOMAIN_UPDATE_SUMMARY = 31017;
        public static final int INV_SW_BRANCH_DELETE_SUMMARY = 31018;
        public static final int INV_SW_BRANCH_INSERT_SUMMARY = 31019;
        public static final int INV_SW_BRANCH_UPDATE_SUMMARY = 31020;
        // Admin Hw summary constants
        public static final int INV_HW_DELETE_SUMMARY = 31021;
        /**
         * The admin hardware block repeats the software layout shifted by nine, so
         * INV_HW_DELETE_SUMMARY is INV_SW_DELETE_SUMMARY plus nine.
         */
        public static final int INV_HW_INSERT_SUMMARY = 31022;
        public static final int INV_HW_UPDATE_SUMMARY = 31023;
        public static final int INV_HW_DOMAIN_DELETE_SUMMARY = 31024;
        public static final int INV_HW_DOMAIN_INSERT_SUMMARY = 31025;
        public static final int INV_HW_DOMAIN_UPDATE_SUMMARY = 31026;
        public static final int INV_HW_BRANCH_DELETE_SUMMARY = 31027;
        public static final int INV_HW_BRANCH_INSERT_SUMMARY = 31028;
        public static final int INV_HW_BRANCH_UPDATE_SUMMARY = 31029;
        // Tech Sw summary constants
        public static final int INV_TECH_SW_DELETE_SUMMARY = 31030;
        /**
         * The technician software block matches the admin software block at an offset of 18, for
         * example 31012 and 31030 for delete.
         */
        public static final int INV_TECH_SW_INSERT_SUMMARY = 31031;
        public static final int INV_TECH_SW_UPDATE_SUMMARY = 31032;
        public static final int INV_TECH_SW_DOMAIN_DELETE_SUMMARY = 31033;
        public static final int INV_TECH_SW_DOMAIN_INSERT_SUMMARY = 31034;
        public static final int INV_TECH_SW_DOMAIN_UPDATE_SUMMARY = 31035;
        public static final int INV_TECH_SW_BRANCH_DELETE_SUMMARY = 31036;
        public static final int INV_TECH_SW_BRANCH_INSERT_SUMMARY = 31037;
        public static final int INV_TECH_SW_BRANCH_UPDATE_SUMMARY = 31038;
        // Tech Hw summary constants
        public static final int INV_TECH_HW_DELETE_SUMMARY = 31039;
        /**
         * The technician hardware block matches the admin hardware block at an offset of 18, for
         * example 31021 and 31039 for delete.
         */
        public static final int INV_TECH_HW_INSERT_SUMMARY = 31040;
        public static final int INV_TECH_HW_UPDATE_SUMMARY = 31041;
        public static final int INV_TECH_HW_DOMAIN_DELETE_SUMMARY = 31042;
        public static final int INV_TECH_HW_DOMAIN_INSERT_SUMMARY = 31043;
        public static final int INV_TECH_HW_DOMAIN_UPDATE_SUMMARY = 31044;
        public static final int INV_TECH_HW_BRANCH_DELETE_SUMMARY = 31045;
        public static final int INV_TECH_HW_BRANCH_INSERT_SUMMARY = 31046;
        public static final int INV_TECH_HW_BRANCH_UPDATE_SUMMARY = 31047;

        /**
         * In the batch upsert block the level order changes to domain, branch, complete, going
         * technician SW, technician HW, admin SW, admin HW.
         */
        public static final int INV_TECH_SW_DOMAIN_BATCH_UPSERT = 31048;
        public static final int INV_TECH_SW_BRANCH_BATCH_UPSERT = 31049;
        public static final int INV_TECH_SW_BATCH_UPSERT = 31050;
        public static final int INV_TECH_HW_DOMAIN_BATCH_UPSERT = 31051;
        public static final int INV_TECH_HW_BRANCH_BATCH_UPSERT = 31052;
        public static final int INV_TECH_HW_BATCH_UPSERT = 31053;
        public static final int INV_SW_DOMAIN_BATCH_UPSERT = 31054;
        public static final int INV_SW_BRANCH_BATCH_UPSERT = 31055;
        public static final int INV_SW_BATCH_UPSERT = 31056;
        public static final int INV_HW_DOMAIN_BATCH_UPSERT = 31057;
        public static final int INV_HW_BRANCH_BATCH_UPSERT = 31058;
        public static final int INV_HW_BATCH_UPSERT = 31059;

        /**
         * Six software column updates, three technician then three admin, each set in domain,
         * branch, complete order.
         */
        public static final int INV_TECH_DOMAIN_SUMMARY_SW_COL_UPDATE = 31060;
        public static final int INV_TECH_BRANCH_SUMMARY_SW_COL_UPDATE = 31061;
        public static final int INV_TECH_COMPLETE_SUMMARY_SW_COL_UPDATE = 31062;
        public static final int INV_DOMAIN_SUMMARY_SW_COL_UPDATE = 31063;
        public static final int INV_BRANCH_SUMMARY_SW_COL_UPDATE = 31064;
        public static final int INV_COMPLETE_SUMMARY_SW_COL_UPDATE = 31065;

        /**
         * Same order as the block above, moved up by six.
         */
        public static final int INV_TECH_DOMAIN_SUMMARY_SW_EXPIRY_COL_UPDATE = 31066;
        public static final int INV_TECH_BRANCH_SUMMARY_SW_EXPIRY_COL_UPDATE = 31067;
        public static final int INV_TECH_COMPLETE_SUMMARY_SW_EXPIRY_COL_UPDATE = 31068;
        public static final int INV_DOMAIN_SUMMARY_SW_EXPIRY_COL_UPDATE = 31069;
        public static final int INV_BRANCH_SUMMARY_SW_EXPIRY_COL_UPDATE = 31070;
        public static final int INV_COMPLETE_SUMMARY_SW_EXPIRY_COL_UPDATE = 31071;

        /**
         * Same technician-then-admin, domain-branch-complete order as the column update blocks.
         */
        public static final int INV_TECH_DOMAIN_OS_SUMMARY_BATCH_INSERT = 31072;
        public static final int INV_TECH_BRANCH_OS_SUMMARY_BATCH_INSERT = 31073;
        public static final int INV_TECH_COMPLETE_OS_SUMMARY_BATCH_INSERT = 31074;
        public static final int INV_DOMAIN_OS_SUMMARY_BATCH_INSERT = 31075;
        public static final int INV_BRANCH_OS_SUMMARY_BATCH_INSERT = 31076;
        public static final int INV_COMPLETE_OS_SUMMARY_BATCH_INSERT = 31077;

        /**
         * Batch deletes follow domain, branch, complete order like the upserts, but the groups go
         * technician SW, admin SW, technician HW, admin HW, unlike the upsert block.
         */
        public static final int INV_TECH_SW_DOMAIN_BATCH_DELETE = 31078;
        public static final int INV_TECH_SW_BRANCH_BATCH_DELETE = 31079;
        public static final int INV_TECH_SW_BATCH_DELETE = 31080;
        public static final int INV_SW_DOMAIN_BATCH_DELETE = 31081;
        public static final int INV_SW_BRANCH_BATCH_DELETE = 31082;
        public static final int INV_SW_BATCH_DELETE = 31083;
        public static final int INV_TECH_HW_DOMAIN_BATCH_DELETE = 31084;
        public static final int INV_TECH_HW_BRANCH_BATCH_DELETE = 31085;
        public static final int INV_TECH_HW_BATCH_DELETE = 31086;
        public static final int INV_HW_DOMAIN_BATCH_DELETE = 31087;
        public static final int INV_HW_BRANCH_BATCH_DELETE = 31088;
        public static final int INV_HW_BATCH_DELETE = 31089;
        /**
         * The only constant in the class outside a group; it takes the last value, 31090.
         */
        public static final int INV_COMPLETE_LICENCE_COUNT_UPDATE = 31090;

}
