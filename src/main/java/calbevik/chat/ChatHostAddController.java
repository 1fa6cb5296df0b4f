package calbevik.chat;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import net.synedra.validatorfx.Check;
import net.synedra.validatorfx.TooltipWrapper;
import net.synedra.validatorfx.Validator;

/**
 * Ce contrôleur est responsable de la gestion de la fenêtre d'ajout d'un nouvel hôte.
 */
public class ChatHostAddController {

    /**
     * Messages and error texts come from this bundle, resolved once for the default locale when
     * the controller is created.
     */
    public ResourceBundle i18nBundle = ResourceBundle.getBundle("calbevik.chat.i18nBundle", Locale.getDefault());

    /**
     * Expression régulière pour valider un hôte avec ou sans numéro de port.
     */
    public static final Pattern HOST_PORT_REGEX = Pattern.compile("^([-.a-zA-Z0-9]+)(?::([0-9]{1,5}))?$");

    public HBox wrapperHBox;
    @FXML
    private TextField hostTextField;
    @FXML
    private Button submitButton;
    @FXML
    private Button resetButton;
    /**
     * Set only by the submit action, so closing the window any other way makes getHost return
     * null.
     */
    private boolean ok = false;
    private final Validator validator = new Validator();

    @FXML
    public void initialize() {
        validator.createCheck()
                .dependsOn("host", hostTextField.textProperty())
                .withMethod(this::validateHost)
                .decorates(hostTextField)
                .immediate();

        // Shows the validator's messages in a tooltip when submit is blocked by errors. Only the
        // wrapper is added to wrapperHBox.
        var wrapper = new TooltipWrapper<>(
                submitButton,
                validator.containsErrorsProperty(),
                Bindings.concat(i18nBundle.getString("cannot"), validator.createStringBinding()));

        wrapperHBox.getChildren().add(wrapper);

        var tooltip = new Tooltip(i18nBundle.getString("validhost"));
        submitButton.setTooltip(tooltip);
    }

    @FXML
    private void onActionSubmit() {
        ok = true;
        closeWindow();
    }

    /**
     * Ferme la fenêtre
     */
    private void closeWindow() {
        // Assumes the dialog's window is a Stage.
        Stage stage = (Stage) submitButton.getScene().getWindow();
        stage.close();
    }

    /**
     * Réinitialise le champ de l'hôte
     */
    @FXML
    private void onActionReset() {
        hostTextField.clear();
    }

    /**
     * Vérifie si l'hôte est conforme à la regex et si son port ne dépasse pas 65535
     * @param context : le contexte de l'hôte
     */
    private void validateHost(Check.Context context) {
        String host = context.get("host");
        Matcher matcher = HOST_PORT_REGEX.matcher(host);
        if (!matcher.matches() || matcher.group(2) != null && Integer.parseInt(matcher.group(2)) > 65535) {
            context.error(i18nBundle.getString("validhost"));
        }
    }

    /**
     * Récupère l'hôte si l'utilisateur a validé
     *
     * @return Retourne l'hôte s'il a été validé ou null si l'utilisateur a annulé.
     */
    public String getHost() {
        if (ok) {
            return hostTextField.getText();
        }
        return null;
    }
}
