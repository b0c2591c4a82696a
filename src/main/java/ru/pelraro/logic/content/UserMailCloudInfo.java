package ru.pelraro.logic.content;

/**
 * What the drawer's cloud row tells of the user's mail cloud.
 */
public class UserMailCloudInfo {
}
