/*
 * Holds one earned-points entry: a person's first and last name, an image reference, a message, a
 * point value and a random number. The constructor sets every field and getters read them. The
 * point adapter reads only points and message.
 */
package com.talnovik.introze.accounttab.mypoints.pointearnedmodel;

public class PointEarnedModel {

    /**
     * The fields are package-private, so classes in this package can read or change them directly.
     */
    String firstName, lastName, image, message;
    int points, randomNumber;

    public PointEarnedModel(String firstName, String lastName, String image, String message, int points, int randomNumber) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.image = image;
        this.message = message;
        this.points = points;
        this.randomNumber = randomNumber;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getImage() {
        return image;
    }

    public String getMessage() {
        return message;
    }

    public int getPoints() {
        return points;
    }

    public int getRandomNumber() {
        return randomNumber;
    }
}
