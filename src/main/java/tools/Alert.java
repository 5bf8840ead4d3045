package tools;

public class Alert extends MyToast {
}
