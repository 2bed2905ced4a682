/*
 * Shared helpers for the HUD mode setter routes. invokeSetter reflectively calls a named method
 * that takes an int on a manager and wraps the outcome in an InvocationResult, isSuccessResult
 * decides what a return value means, and appendDetail builds the joined failure text. The
 * controller supplies managers through ManagerProvider and attempt messages through AttemptLogger,
 * and wraps the winning route in a Result.
 */
package cn.velmetra.managers.hud;

import java.lang.reflect.Method;

final class HudDisplayModeSetter {
    public interface AttemptLogger {
        void log(String message);
    }

    public interface ManagerProvider {
        Object getProfiletransferManager();
        Object getVfhudManager();
        Object getCarSignalManager();
    }

    public static final class Result {
        public final boolean success;
        public final String method;
        public final String detail;

        public Result(String method, String detail, boolean success) {
            this.method = method;
            this.detail = detail;
            this.success = success;
        }
    }

    /**
     * For example, if profiletransfer has already failed with "manager null", adding vfhud with
     * "method missing" gives "profiletransfer: manager null; vfhud: method missing".
     */
    public static void appendDetail(StringBuilder failures, String method, String detail) {
        if (failures.length() > 0) failures.append("; ");
        failures.append(method).append(": ").append(detail);
    }

    /**
     * Keeps "manager null", "method missing" and "returned X" distinct, so the failure summary
     * separates an absent manager from an absent method and from a rejected value; only the
     * primitive int signature is looked up, so a method that takes Integer counts as missing.
     */
    public static InvocationResult invokeSetter(int mode, Object owner, String methodName) {
        if (owner == null) return InvocationResult.failure("manager null");
        try {
            Method method = owner.getClass().getMethod(methodName, int.class);
            Object result = method.invoke(owner, mode);
            if (isSuccessResult(result)) {
                return new InvocationResult(String.valueOf(result), true);
            }
            return InvocationResult.failure("returned " + result);
        } catch (NoSuchMethodException ignored) {
            return InvocationResult.failure("method missing");
        } catch (Throwable error) {
            return InvocationResult.failure(describeError(error));
        }
    }

    /**
     * A void method yields null and counts as success. A Boolean is used as is, a number succeeds
     * only at 0, an object with a public numeric V field succeeds when V is 0, and anything else
     * succeeds only if its string form is exactly SUCCEED. For example, Integer 1 fails and
     * Boolean.TRUE succeeds.
     */
    public static boolean isSuccessResult(Object result) {
        if (result == null) return true;
        if (result instanceof Boolean) return (Boolean) result;
        if (result instanceof Number) return ((Number) result).intValue() == 0;

        try {
            Object v = result.getClass().getField("V").get(result);
            if (v instanceof Number) return ((Number) v).intValue() == 0;
        } catch (Throwable ignored) {
            // No readable numeric V field; fall back to the string form below.
        }

        String text = String.valueOf(result);
        return "SUCCEED".equals(text);
    }

    public static String describeError(Throwable error) {
        Throwable target = error.getCause() != null ? error.getCause() : error;
        String message = target.getMessage();
        return target.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }

    public static final class InvocationResult {
        public final boolean success;
        public final String detail;

        public InvocationResult(String detail, boolean success) {
            this.detail = detail;
            this.success = success;
        }

        public static InvocationResult failure(String detail) {
            return new InvocationResult(detail, false);
        }
    }
}
